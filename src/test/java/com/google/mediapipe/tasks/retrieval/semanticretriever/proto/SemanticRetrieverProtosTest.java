package com.google.mediapipe.tasks.retrieval.semanticretriever.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import java.util.List;

public class SemanticRetrieverProtosTest {
    @Test
    public void memoryRecordRoundTrips() throws Exception {
        MemoryProto.MemoryRecord record = MemoryProto.MemoryRecord.newBuilder()
                .setRecordId("r1").setParentId("p").setText("hello").setSimilarityScore(0.5f)
                .addEmbeddings(0.25f).addEmbeddings(-1f).addChildIds("c1")
                .addParts(MemoryProto.Part.newBuilder().setKind(MemoryProto.Part.Kind.IMAGE)
                        .setMimeType("image/png").setData(ByteString.copyFrom(new byte[]{1, 2, 3})))
                .setMetadata(MemoryProto.Metadata.newBuilder().addKeyValuePairs(
                        MemoryProto.KeyValuePair.newBuilder().setKey("k").setValue("v")))
                .build();
        MemoryProto.MemoryRecord parsed = MemoryProto.MemoryRecord.parseFrom(record.toByteArray());
        assertEquals(record, parsed);
        assertEquals(List.of(0.25f, -1f), parsed.getEmbeddingsList());
        assertEquals(MemoryProto.Part.Kind.IMAGE, parsed.getParts(0).getKind());
        assertEquals("v", parsed.getMetadata().getKeyValuePairs(0).getValue());
        assertThrows(InvalidProtocolBufferException.class,
                () -> MemoryProto.MemoryRecord.parseFrom(new byte[]{(byte) 0x0A, 5, 'a'}));
    }

    @Test
    public void tableConfigRoundTrips() throws Exception {
        VectorStoresProto.TableConfig table = VectorStoresProto.TableConfig.newBuilder().setName("memories")
                .addColumns(VectorStoresProto.TableConfig.ColumnConfig.newBuilder().setName("id")
                        .setSqlType("TEXT").setKeyType(VectorStoresProto.TableConfig.ColumnConfig.KeyType.PRIMARY_KEY))
                .build();
        VectorStoresProto.TableConfig parsed = VectorStoresProto.TableConfig.parseFrom(table.toByteArray());
        assertEquals(table, parsed);
        assertEquals(VectorStoresProto.TableConfig.ColumnConfig.KeyType.PRIMARY_KEY, parsed.getColumns(0).getKeyType());
    }
}
