package com.google.mediapipe.tasks.retrieval.semanticretriever.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class MemoryProto {
    private MemoryProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class MemoryEntry extends GeneratedMessageLite<MemoryEntry, MemoryEntry.Builder> implements MemoryEntryOrBuilder {
        public static final int CUSTOM_EMBEDDING_TEXT_FIELD_NUMBER = 3;
        private static final MemoryEntry DEFAULT_INSTANCE;
        private static volatile Parser<MemoryEntry> PARSER = null;
        public static final int METADATA_FIELD_NUMBER = 2;
        public static final int TEXT_FIELD_NUMBER = 1;
        private int bitField0_;
        private String customEmbeddingText_ = "";
        private Metadata metadata_;
        private String text_ = "";

        private MemoryEntry() {
        }

        private void clearCustomEmbeddingText() {
            this.bitField0_ &= -5;
            this.customEmbeddingText_ = getDefaultInstance().getCustomEmbeddingText();
        }

        private void clearMetadata() {
            this.metadata_ = null;
            this.bitField0_ &= -3;
        }

        private void clearText() {
            this.bitField0_ &= -2;
            this.text_ = getDefaultInstance().getText();
        }

        public static MemoryEntry getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void mergeMetadata(Metadata value) {
            value.getClass();
            Metadata metadata = this.metadata_;
            if (metadata == null || metadata == Metadata.getDefaultInstance()) {
                this.metadata_ = value;
            } else {
                this.metadata_ = Metadata.newBuilder(this.metadata_).mergeFrom(value).buildPartial();
            }
            this.bitField0_ |= 2;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(MemoryEntry prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static MemoryEntry parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static MemoryEntry parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static MemoryEntry parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static MemoryEntry parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static MemoryEntry parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static MemoryEntry parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static MemoryEntry parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static MemoryEntry parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static MemoryEntry parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static MemoryEntry parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static MemoryEntry parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static MemoryEntry parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<MemoryEntry> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setCustomEmbeddingText(String value) {
            value.getClass();
            this.bitField0_ |= 4;
            this.customEmbeddingText_ = value;
        }

        private void setCustomEmbeddingTextBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.customEmbeddingText_ = value.toStringUtf8();
            this.bitField0_ |= 4;
        }

        private void setMetadata(Metadata value) {
            value.getClass();
            this.metadata_ = value;
            this.bitField0_ |= 2;
        }

        private void setText(String value) {
            value.getClass();
            this.bitField0_ |= 1;
            this.text_ = value;
        }

        private void setTextBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.text_ = value.toStringUtf8();
            this.bitField0_ |= 1;
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new MemoryEntry();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\0\u0003\0\u0001\u0001\u0003\u0003\0\0\0\u0001\u1208\0\u0002\u1009\u0001\u0003\u1208\u0002", new Object[]{"bitField0_", "text_", "metadata_", "customEmbeddingText_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<MemoryEntry> parser = PARSER;
                    if (parser == null) {
                        synchronized (MemoryEntry.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                default:
                    throw null;
            }
        }

        public String getCustomEmbeddingText() {
            return this.customEmbeddingText_;
        }

        public ByteString getCustomEmbeddingTextBytes() {
            return ByteString.copyFromUtf8(this.customEmbeddingText_);
        }

        public Metadata getMetadata() {
            Metadata metadata = this.metadata_;
            return metadata == null ? Metadata.getDefaultInstance() : metadata;
        }

        public String getText() {
            return this.text_;
        }

        public ByteString getTextBytes() {
            return ByteString.copyFromUtf8(this.text_);
        }

        public boolean hasMetadata() {
            return (this.bitField0_ & 2) != 0;
        }

        public boolean hasCustomEmbeddingText() {
            return (this.bitField0_ & 4) != 0;
        }

        public boolean hasText() {
            return (this.bitField0_ & 1) != 0;
        }

        static {
            MemoryEntry defaultInstance = new MemoryEntry();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(MemoryEntry.class, defaultInstance);
        }

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<MemoryEntry, Builder>
                implements MemoryEntryOrBuilder {
            private Builder() {
                super(getDefaultInstance());
            }

            public MemoryEntry.Builder clearCustomEmbeddingText() {
                copyOnWrite();
                instance.clearCustomEmbeddingText();
                return this;
            }

            public MemoryEntry.Builder clearMetadata() {
                copyOnWrite();
                instance.clearMetadata();
                return this;
            }

            public MemoryEntry.Builder clearText() {
                copyOnWrite();
                instance.clearText();
                return this;
            }

            public String getCustomEmbeddingText() {
                return instance.getCustomEmbeddingText();
            }

            public ByteString getCustomEmbeddingTextBytes() {
                return instance.getCustomEmbeddingTextBytes();
            }

            public Metadata getMetadata() {
                return instance.getMetadata();
            }

            public String getText() {
                return instance.getText();
            }

            public ByteString getTextBytes() {
                return instance.getTextBytes();
            }

            public boolean hasCustomEmbeddingText() {
                return instance.hasCustomEmbeddingText();
            }

            public boolean hasMetadata() {
                return instance.hasMetadata();
            }

            public boolean hasText() {
                return instance.hasText();
            }

            public MemoryEntry.Builder mergeMetadata(Metadata metadata) {
                copyOnWrite();
                instance.mergeMetadata(metadata);
                return this;
            }

            public MemoryEntry.Builder setCustomEmbeddingText(String s) {
                copyOnWrite();
                instance.setCustomEmbeddingText(s);
                return this;
            }

            public MemoryEntry.Builder setCustomEmbeddingTextBytes(ByteString byteString) {
                copyOnWrite();
                instance.setCustomEmbeddingTextBytes(byteString);
                return this;
            }

            public MemoryEntry.Builder setMetadata(Metadata metadata) {
                copyOnWrite();
                instance.setMetadata(metadata);
                return this;
            }

            public MemoryEntry.Builder setMetadata(Metadata.Builder builder) {
                copyOnWrite();
                instance.setMetadata(builder.build());
                return this;
            }

            public MemoryEntry.Builder setText(String s) {
                copyOnWrite();
                instance.setText(s);
                return this;
            }

            public MemoryEntry.Builder setTextBytes(ByteString byteString) {
                copyOnWrite();
                instance.setTextBytes(byteString);
                return this;
            }
        }
    }

    public interface MemoryEntryOrBuilder extends MessageLiteOrBuilder {
        String getCustomEmbeddingText();

        ByteString getCustomEmbeddingTextBytes();

        Metadata getMetadata();

        String getText();

        ByteString getTextBytes();

        boolean hasCustomEmbeddingText();

        boolean hasMetadata();

        boolean hasText();
    }

    public interface MemoryRecordOrBuilder extends MessageLiteOrBuilder {
        String getChildIds(int i);

        ByteString getChildIdsBytes(int i);

        int getChildIdsCount();

        List<String> getChildIdsList();

        String getContentType();

        ByteString getContentTypeBytes();

        float getEmbeddings(int i);

        int getEmbeddingsCount();

        List<Float> getEmbeddingsList();

        Metadata getMetadata();

        String getParentId();

        ByteString getParentIdBytes();

        Part getParts(int i);

        int getPartsCount();

        List<Part> getPartsList();

        String getRecordId();

        ByteString getRecordIdBytes();

        float getSimilarityScore();

        String getText();

        ByteString getTextBytes();

        boolean hasContentType();

        boolean hasMetadata();

        boolean hasParentId();

        boolean hasRecordId();

        boolean hasSimilarityScore();

        boolean hasText();
    }

    public interface PartOrBuilder extends MessageLiteOrBuilder {
        ByteString getData();

        Part.Kind getKind();

        int getKindValue();

        String getMimeType();

        ByteString getMimeTypeBytes();

        String getText();

        ByteString getTextBytes();

        boolean hasData();

        boolean hasMimeType();

        boolean hasText();
    }

    public interface MetadataOrBuilder extends MessageLiteOrBuilder {
        KeyValuePair getKeyValuePairs(int i);

        int getKeyValuePairsCount();

        List<KeyValuePair> getKeyValuePairsList();
    }

    public interface KeyValuePairOrBuilder extends MessageLiteOrBuilder {
        String getKey();

        ByteString getKeyBytes();

        String getValue();

        ByteString getValueBytes();
    }

    public static final class Part extends GeneratedMessageLite<Part, Part.Builder> implements PartOrBuilder {
        public static final int DATA_FIELD_NUMBER = 4;
        public static final int KIND_FIELD_NUMBER = 1;
        public static final int MIME_TYPE_FIELD_NUMBER = 3;
        public static final int TEXT_FIELD_NUMBER = 2;
        private static final Part DEFAULT_INSTANCE;
        private static volatile Parser<Part> PARSER = null;
        private int bitField0_;
        private int kind_;
        private String text_ = "";
        private String mimeType_ = "";
        private ByteString data_ = ByteString.EMPTY;

        private Part() {
        }

        private void clearData() {
            this.bitField0_ &= -5;
            this.data_ = getDefaultInstance().getData();
        }

        private void clearKind() {
            this.kind_ = 0;
        }

        private void clearMimeType() {
            this.bitField0_ &= -3;
            this.mimeType_ = getDefaultInstance().getMimeType();
        }

        private void clearText() {
            this.bitField0_ &= -2;
            this.text_ = getDefaultInstance().getText();
        }

        public static Part getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Part prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Part parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Part parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Part parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Part parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Part parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Part parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Part parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Part parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Part parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Part parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Part parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Part parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<Part> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setData(ByteString value) {
            value.getClass();
            this.bitField0_ |= 4;
            this.data_ = value;
        }

        private void setKind(Kind value) {
            this.kind_ = value.getNumber();
        }

        private void setKindValue(int value) {
            this.kind_ = value;
        }

        private void setMimeType(String value) {
            value.getClass();
            this.bitField0_ |= 2;
            this.mimeType_ = value;
        }

        private void setMimeTypeBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.mimeType_ = value.toStringUtf8();
            this.bitField0_ |= 2;
        }

        private void setText(String value) {
            value.getClass();
            this.bitField0_ |= 1;
            this.text_ = value;
        }

        private void setTextBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.text_ = value.toStringUtf8();
            this.bitField0_ |= 1;
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Part();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\0\u0004\0\u0001\u0001\u0004\u0004\0\0\0\u0001\f\u0002\u1208\0\u0003\u1208\u0001\u0004\u100a\u0002", new Object[]{"bitField0_", "kind_", "text_", "mimeType_", "data_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<Part> parser = PARSER;
                    if (parser == null) {
                        synchronized (Part.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                default:
                    throw null;
            }
        }

        public ByteString getData() {
            return this.data_;
        }

        public Kind getKind() {
            Kind kind = Kind.forNumber(this.kind_);
            return kind == null ? Kind.UNRECOGNIZED : kind;
        }

        public int getKindValue() {
            return this.kind_;
        }

        public String getMimeType() {
            return this.mimeType_;
        }

        public ByteString getMimeTypeBytes() {
            return ByteString.copyFromUtf8(this.mimeType_);
        }

        public String getText() {
            return this.text_;
        }

        public ByteString getTextBytes() {
            return ByteString.copyFromUtf8(this.text_);
        }

        public boolean hasData() {
            return (this.bitField0_ & 4) != 0;
        }

        public boolean hasMimeType() {
            return (this.bitField0_ & 2) != 0;
        }

        public boolean hasText() {
            return (this.bitField0_ & 1) != 0;
        }

        static {
            Part defaultInstance = new Part();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(Part.class, defaultInstance);
        }

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Part, Builder>
                implements PartOrBuilder {
            private Builder() {
                super(getDefaultInstance());
            }

            public Builder clearData() {
                copyOnWrite();
                instance.clearData();
                return this;
            }

            public Builder clearKind() {
                copyOnWrite();
                instance.clearKind();
                return this;
            }

            public Builder clearMimeType() {
                copyOnWrite();
                instance.clearMimeType();
                return this;
            }

            public Builder clearText() {
                copyOnWrite();
                instance.clearText();
                return this;
            }

            public ByteString getData() {
                return instance.getData();
            }

            public Kind getKind() {
                return instance.getKind();
            }

            public int getKindValue() {
                return instance.getKindValue();
            }

            public String getMimeType() {
                return instance.getMimeType();
            }

            public ByteString getMimeTypeBytes() {
                return instance.getMimeTypeBytes();
            }

            public String getText() {
                return instance.getText();
            }

            public ByteString getTextBytes() {
                return instance.getTextBytes();
            }

            public boolean hasData() {
                return instance.hasData();
            }

            public boolean hasMimeType() {
                return instance.hasMimeType();
            }

            public boolean hasText() {
                return instance.hasText();
            }

            public Builder setData(ByteString byteString) {
                copyOnWrite();
                instance.setData(byteString);
                return this;
            }

            public Builder setKind(Kind value) {
                copyOnWrite();
                instance.setKind(value);
                return this;
            }

            public Builder setKindValue(int i) {
                copyOnWrite();
                instance.setKindValue(i);
                return this;
            }

            public Builder setMimeType(String s) {
                copyOnWrite();
                instance.setMimeType(s);
                return this;
            }

            public Builder setMimeTypeBytes(ByteString byteString) {
                copyOnWrite();
                instance.setMimeTypeBytes(byteString);
                return this;
            }

            public Builder setText(String s) {
                copyOnWrite();
                instance.setText(s);
                return this;
            }

            public Builder setTextBytes(ByteString byteString) {
                copyOnWrite();
                instance.setTextBytes(byteString);
                return this;
            }
        }

        public enum Kind implements Internal.EnumLite {
            KIND_UNSPECIFIED(0),
            TEXT(1),
            IMAGE(2),
            AUDIO(3),
            UNRECOGNIZED(-1);
            
            public static final int AUDIO_VALUE = 3;
            public static final int IMAGE_VALUE = 2;
            public static final int KIND_UNSPECIFIED_VALUE = 0;
            public static final int TEXT_VALUE = 1;
            private static final Internal.EnumLiteMap<Kind> internalValueMap = new Internal.EnumLiteMap<Kind>() {
                @Override
                public Kind findValueByNumber(int number) {
                    return Kind.forNumber(number);
                }
            };
            private final int value;

            private static final class KindVerifier implements Internal.EnumVerifier {
                static final Internal.EnumVerifier INSTANCE = new KindVerifier();

                private KindVerifier() {
                }

                @Override // com.google.protobuf.Internal.EnumVerifier
                public boolean isInRange(int number) {
                    return Kind.forNumber(number) != null;
                }
            }

            @Override
            public final int getNumber() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
                }
                return this.value;
            }

            @Deprecated
            public static Kind valueOf(int value2) {
                return forNumber(value2);
            }

            public static Kind forNumber(int value2) {
                switch (value2) {
                    case 0:
                        return KIND_UNSPECIFIED;
                    case 1:
                        return TEXT;
                    case 2:
                        return IMAGE;
                    case 3:
                        return AUDIO;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<Kind> internalGetValueMap() {
                return internalValueMap;
            }

            public static Internal.EnumVerifier internalGetVerifier() {
                return KindVerifier.INSTANCE;
            }

            private Kind(int value2) {
                this.value = value2;
            }
        }
    }

    public static final class Metadata extends GeneratedMessageLite<Metadata, Metadata.Builder> implements MetadataOrBuilder {
        private static final Metadata DEFAULT_INSTANCE;
        public static final int KEY_VALUE_PAIRS_FIELD_NUMBER = 1;
        private static volatile Parser<Metadata> PARSER = null;
        private Internal.ProtobufList<KeyValuePair> keyValuePairs_ = emptyProtobufList();

        private Metadata() {
        }

        private void addAllKeyValuePairs(Iterable<? extends KeyValuePair> values) {
            ensureKeyValuePairsIsMutable();
            AbstractMessageLite.addAll(values, this.keyValuePairs_);
        }

        private void addKeyValuePairs(KeyValuePair value) {
            value.getClass();
            ensureKeyValuePairsIsMutable();
            this.keyValuePairs_.add(value);
        }

        private void addKeyValuePairs(int index, KeyValuePair value) {
            value.getClass();
            ensureKeyValuePairsIsMutable();
            this.keyValuePairs_.add(index, value);
        }

        private void clearKeyValuePairs() {
            this.keyValuePairs_ = emptyProtobufList();
        }

        private void ensureKeyValuePairsIsMutable() {
            Internal.ProtobufList<KeyValuePair> tmp = this.keyValuePairs_;
            if (!tmp.isModifiable()) {
                this.keyValuePairs_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        public static Metadata getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Metadata prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Metadata parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Metadata parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Metadata parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Metadata parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Metadata parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Metadata parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Metadata parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Metadata parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Metadata parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Metadata parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Metadata parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Metadata parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<Metadata> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void removeKeyValuePairs(int index) {
            ensureKeyValuePairsIsMutable();
            this.keyValuePairs_.remove(index);
        }

        private void setKeyValuePairs(int index, KeyValuePair value) {
            value.getClass();
            ensureKeyValuePairsIsMutable();
            this.keyValuePairs_.set(index, value);
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Metadata();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\0\u0001\0\0\u0001\u0001\u0001\0\u0001\0\u0001\u001b", new Object[]{"keyValuePairs_", KeyValuePair.class});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<Metadata> parser = PARSER;
                    if (parser == null) {
                        synchronized (Metadata.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                default:
                    throw null;
            }
        }

        public KeyValuePair getKeyValuePairs(int index) {
            return this.keyValuePairs_.get(index);
        }

        public int getKeyValuePairsCount() {
            return this.keyValuePairs_.size();
        }

        public List<KeyValuePair> getKeyValuePairsList() {
            return this.keyValuePairs_;
        }

        public KeyValuePairOrBuilder getKeyValuePairsOrBuilder(int i) {
            return this.keyValuePairs_.get(i);
        }

        public List<? extends KeyValuePairOrBuilder> getKeyValuePairsOrBuilderList() {
            return this.keyValuePairs_;
        }

        static {
            Metadata defaultInstance = new Metadata();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(Metadata.class, defaultInstance);
        }

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Metadata, Builder>
                implements MetadataOrBuilder {
            private Builder() {
                super(getDefaultInstance());
            }

            public Builder addAllKeyValuePairs(Iterable<? extends KeyValuePair> iterable) {
                copyOnWrite();
                instance.addAllKeyValuePairs(iterable);
                return this;
            }

            public Builder addKeyValuePairs(KeyValuePair keyValuePair) {
                copyOnWrite();
                instance.addKeyValuePairs(keyValuePair);
                return this;
            }

            public Builder addKeyValuePairs(int i, KeyValuePair keyValuePair) {
                copyOnWrite();
                instance.addKeyValuePairs(i, keyValuePair);
                return this;
            }

            public KeyValuePair getKeyValuePairs(int i) {
                return instance.getKeyValuePairs(i);
            }

            public int getKeyValuePairsCount() {
                return instance.getKeyValuePairsCount();
            }

            public List<KeyValuePair> getKeyValuePairsList() {
                return Collections.unmodifiableList(instance.getKeyValuePairsList());
            }

            public Builder removeKeyValuePairs(int i) {
                copyOnWrite();
                instance.removeKeyValuePairs(i);
                return this;
            }

            public Builder setKeyValuePairs(int i, KeyValuePair keyValuePair) {
                copyOnWrite();
                instance.setKeyValuePairs(i, keyValuePair);
                return this;
            }

            public Builder addKeyValuePairs(KeyValuePair.Builder builderForValue) {
                copyOnWrite();
                instance.addKeyValuePairs(builderForValue.build());
                return this;
            }

            public Builder addKeyValuePairs(int index, KeyValuePair.Builder builderForValue) {
                copyOnWrite();
                instance.addKeyValuePairs(index, builderForValue.build());
                return this;
            }

            public Builder setKeyValuePairs(int index, KeyValuePair.Builder builderForValue) {
                copyOnWrite();
                instance.setKeyValuePairs(index, builderForValue.build());
                return this;
            }

            public Builder clearKeyValuePairs() {
                copyOnWrite();
                instance.clearKeyValuePairs();
                return this;
            }
        }
    }

    public static final class MemoryRecord extends GeneratedMessageLite<MemoryRecord, MemoryRecord.Builder> implements MemoryRecordOrBuilder {
        public static final int CHILD_IDS_FIELD_NUMBER = 9;
        public static final int CONTENT_TYPE_FIELD_NUMBER = 8;
        private static final MemoryRecord DEFAULT_INSTANCE;
        public static final int EMBEDDINGS_FIELD_NUMBER = 2;
        public static final int METADATA_FIELD_NUMBER = 3;
        private static volatile Parser<MemoryRecord> PARSER = null;
        public static final int PARENT_ID_FIELD_NUMBER = 6;
        public static final int PARTS_FIELD_NUMBER = 4;
        public static final int RECORD_ID_FIELD_NUMBER = 7;
        public static final int SIMILARITY_SCORE_FIELD_NUMBER = 5;
        public static final int TEXT_FIELD_NUMBER = 1;
        private int bitField0_;
        private Internal.ProtobufList<String> childIds_;
        private String contentType_;
        private Internal.FloatList embeddings_;
        private int embeddingsMemoizedSerializedSize;
        private Metadata metadata_;
        private String parentId_;
        private Internal.ProtobufList<Part> parts_;
        private String recordId_;
        private float similarityScore_;
        private String text_;

        private MemoryRecord() {
            this.text_ = "";
            this.embeddingsMemoizedSerializedSize = -1;
            this.embeddings_ = emptyFloatList();
            this.parts_ = emptyProtobufList();
            this.parentId_ = "";
            this.recordId_ = "";
            this.contentType_ = "";
            this.childIds_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void addAllChildIds(Iterable<String> values) {
            ensureChildIdsIsMutable();
            AbstractMessageLite.addAll(values, this.childIds_);
        }

        private void addAllEmbeddings(Iterable<? extends Float> values) {
            ensureEmbeddingsIsMutable();
            AbstractMessageLite.addAll(values, this.embeddings_);
        }

        private void addAllParts(Iterable<? extends Part> values) {
            ensurePartsIsMutable();
            AbstractMessageLite.addAll(values, this.parts_);
        }

        private void addChildIds(String value) {
            value.getClass();
            ensureChildIdsIsMutable();
            this.childIds_.add(value);
        }

        private void addChildIdsBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            ensureChildIdsIsMutable();
            this.childIds_.add(value.toStringUtf8());
        }

        private void addEmbeddings(float value) {
            ensureEmbeddingsIsMutable();
            this.embeddings_.addFloat(value);
        }

        private void addParts(Part value) {
            value.getClass();
            ensurePartsIsMutable();
            this.parts_.add(value);
        }

        private void addParts(int index, Part value) {
            value.getClass();
            ensurePartsIsMutable();
            this.parts_.add(index, value);
        }

        private void clearChildIds() {
            this.childIds_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void clearContentType() {
            this.bitField0_ &= -33;
            this.contentType_ = getDefaultInstance().getContentType();
        }

        private void clearEmbeddings() {
            this.embeddings_ = emptyFloatList();
        }

        private void clearMetadata() {
            this.metadata_ = null;
            this.bitField0_ &= -3;
        }

        private void clearParentId() {
            this.bitField0_ &= -9;
            this.parentId_ = getDefaultInstance().getParentId();
        }

        private void clearParts() {
            this.parts_ = emptyProtobufList();
        }

        private void clearRecordId() {
            this.bitField0_ &= -17;
            this.recordId_ = getDefaultInstance().getRecordId();
        }

        private void clearSimilarityScore() {
            this.bitField0_ &= -5;
            this.similarityScore_ = 0.0f;
        }

        private void clearText() {
            this.bitField0_ &= -2;
            this.text_ = getDefaultInstance().getText();
        }

        private void ensureChildIdsIsMutable() {
            Internal.ProtobufList<String> tmp = this.childIds_;
            if (!tmp.isModifiable()) {
                this.childIds_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void ensureEmbeddingsIsMutable() {
            Internal.FloatList tmp = this.embeddings_;
            if (!tmp.isModifiable()) {
                this.embeddings_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void ensurePartsIsMutable() {
            Internal.ProtobufList<Part> tmp = this.parts_;
            if (!tmp.isModifiable()) {
                this.parts_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        public static MemoryRecord getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void mergeMetadata(Metadata value) {
            value.getClass();
            Metadata metadata = this.metadata_;
            if (metadata == null || metadata == Metadata.getDefaultInstance()) {
                this.metadata_ = value;
            } else {
                this.metadata_ = Metadata.newBuilder(this.metadata_).mergeFrom(value).buildPartial();
            }
            this.bitField0_ |= 2;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(MemoryRecord prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static MemoryRecord parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static MemoryRecord parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static MemoryRecord parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static MemoryRecord parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static MemoryRecord parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static MemoryRecord parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static MemoryRecord parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static MemoryRecord parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static MemoryRecord parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static MemoryRecord parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static MemoryRecord parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static MemoryRecord parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<MemoryRecord> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void removeParts(int index) {
            ensurePartsIsMutable();
            this.parts_.remove(index);
        }

        private void setChildIds(int index, String value) {
            value.getClass();
            ensureChildIdsIsMutable();
            this.childIds_.set(index, value);
        }

        private void setContentType(String value) {
            value.getClass();
            this.bitField0_ |= 32;
            this.contentType_ = value;
        }

        private void setContentTypeBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.contentType_ = value.toStringUtf8();
            this.bitField0_ |= 32;
        }

        private void setEmbeddings(int index, float value) {
            ensureEmbeddingsIsMutable();
            this.embeddings_.setFloat(index, value);
        }

        private void setMetadata(Metadata value) {
            value.getClass();
            this.metadata_ = value;
            this.bitField0_ |= 2;
        }

        private void setParentId(String value) {
            value.getClass();
            this.bitField0_ |= 8;
            this.parentId_ = value;
        }

        private void setParentIdBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.parentId_ = value.toStringUtf8();
            this.bitField0_ |= 8;
        }

        private void setParts(int index, Part value) {
            value.getClass();
            ensurePartsIsMutable();
            this.parts_.set(index, value);
        }

        private void setRecordId(String value) {
            value.getClass();
            this.bitField0_ |= 16;
            this.recordId_ = value;
        }

        private void setRecordIdBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.recordId_ = value.toStringUtf8();
            this.bitField0_ |= 16;
        }

        private void setSimilarityScore(float value) {
            this.bitField0_ |= 4;
            this.similarityScore_ = value;
        }

        private void setText(String value) {
            value.getClass();
            this.bitField0_ |= 1;
            this.text_ = value;
        }

        private void setTextBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.text_ = value.toStringUtf8();
            this.bitField0_ |= 1;
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new MemoryRecord();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\0\t\0\u0001\u0001\t\t\0\u0003\0\u0001\u1208\0\u0002$\u0003\u1009\u0001\u0004\u001b\u0005\u1001\u0002\u0006\u1208\u0003\u0007\u1208\u0004\b\u1208\u0005\t\u021a", new Object[]{"bitField0_", "text_", "embeddings_", "metadata_", "parts_", Part.class, "similarityScore_", "parentId_", "recordId_", "contentType_", "childIds_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<MemoryRecord> parser = PARSER;
                    if (parser == null) {
                        synchronized (MemoryRecord.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                default:
                    throw null;
            }
        }

        public String getChildIds(int index) {
            return this.childIds_.get(index);
        }

        public ByteString getChildIdsBytes(int index) {
            return ByteString.copyFromUtf8(this.childIds_.get(index));
        }

        public int getChildIdsCount() {
            return this.childIds_.size();
        }

        public List<String> getChildIdsList() {
            return this.childIds_;
        }

        public String getContentType() {
            return this.contentType_;
        }

        public ByteString getContentTypeBytes() {
            return ByteString.copyFromUtf8(this.contentType_);
        }

        public float getEmbeddings(int index) {
            return this.embeddings_.getFloat(index);
        }

        public int getEmbeddingsCount() {
            return this.embeddings_.size();
        }

        public List<Float> getEmbeddingsList() {
            return this.embeddings_;
        }

        public Metadata getMetadata() {
            Metadata metadata = this.metadata_;
            return metadata == null ? Metadata.getDefaultInstance() : metadata;
        }

        public String getParentId() {
            return this.parentId_;
        }

        public ByteString getParentIdBytes() {
            return ByteString.copyFromUtf8(this.parentId_);
        }

        public Part getParts(int index) {
            return this.parts_.get(index);
        }

        public int getPartsCount() {
            return this.parts_.size();
        }

        public List<Part> getPartsList() {
            return this.parts_;
        }

        public PartOrBuilder getPartsOrBuilder(int index) {
            return this.parts_.get(index);
        }

        public List<? extends PartOrBuilder> getPartsOrBuilderList() {
            return this.parts_;
        }

        public String getRecordId() {
            return this.recordId_;
        }

        public ByteString getRecordIdBytes() {
            return ByteString.copyFromUtf8(this.recordId_);
        }

        public float getSimilarityScore() {
            return this.similarityScore_;
        }

        public String getText() {
            return this.text_;
        }

        public ByteString getTextBytes() {
            return ByteString.copyFromUtf8(this.text_);
        }

        public boolean hasContentType() {
            return (this.bitField0_ & 32) != 0;
        }

        public boolean hasMetadata() {
            return (this.bitField0_ & 2) != 0;
        }

        public boolean hasParentId() {
            return (this.bitField0_ & 8) != 0;
        }

        public boolean hasRecordId() {
            return (this.bitField0_ & 16) != 0;
        }

        public boolean hasSimilarityScore() {
            return (this.bitField0_ & 4) != 0;
        }

        public boolean hasText() {
            return (this.bitField0_ & 1) != 0;
        }

        static {
            MemoryRecord defaultInstance = new MemoryRecord();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(MemoryRecord.class, defaultInstance);
        }

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<MemoryRecord, Builder>
                implements MemoryRecordOrBuilder {
            private Builder() {
                super(getDefaultInstance());
            }

            public Builder addAllChildIds(Iterable<String> iterable) {
                copyOnWrite();
                instance.addAllChildIds(iterable);
                return this;
            }

            public Builder addAllEmbeddings(Iterable<? extends Float> iterable) {
                copyOnWrite();
                instance.addAllEmbeddings(iterable);
                return this;
            }

            public Builder addAllParts(Iterable<? extends Part> iterable) {
                copyOnWrite();
                instance.addAllParts(iterable);
                return this;
            }

            public Builder addChildIds(String s) {
                copyOnWrite();
                instance.addChildIds(s);
                return this;
            }

            public Builder addChildIdsBytes(ByteString byteString) {
                copyOnWrite();
                instance.addChildIdsBytes(byteString);
                return this;
            }

            public Builder addEmbeddings(float f) {
                copyOnWrite();
                instance.addEmbeddings(f);
                return this;
            }

            public Builder addParts(Part part) {
                copyOnWrite();
                instance.addParts(part);
                return this;
            }

            public Builder addParts(int i, Part part) {
                copyOnWrite();
                instance.addParts(i, part);
                return this;
            }

            public Builder clearChildIds() {
                copyOnWrite();
                instance.clearChildIds();
                return this;
            }

            public Builder clearContentType() {
                copyOnWrite();
                instance.clearContentType();
                return this;
            }

            public Builder clearEmbeddings() {
                copyOnWrite();
                instance.clearEmbeddings();
                return this;
            }

            public Builder clearMetadata() {
                copyOnWrite();
                instance.clearMetadata();
                return this;
            }

            public Builder clearParentId() {
                copyOnWrite();
                instance.clearParentId();
                return this;
            }

            public Builder clearParts() {
                copyOnWrite();
                instance.clearParts();
                return this;
            }

            public Builder clearRecordId() {
                copyOnWrite();
                instance.clearRecordId();
                return this;
            }

            public Builder clearSimilarityScore() {
                copyOnWrite();
                instance.clearSimilarityScore();
                return this;
            }

            public Builder clearText() {
                copyOnWrite();
                instance.clearText();
                return this;
            }

            public String getChildIds(int i) {
                return instance.getChildIds(i);
            }

            public ByteString getChildIdsBytes(int i) {
                return instance.getChildIdsBytes(i);
            }

            public int getChildIdsCount() {
                return instance.getChildIdsCount();
            }

            public List<String> getChildIdsList() {
                return Collections.unmodifiableList(instance.getChildIdsList());
            }

            public String getContentType() {
                return instance.getContentType();
            }

            public ByteString getContentTypeBytes() {
                return instance.getContentTypeBytes();
            }

            public float getEmbeddings(int i) {
                return instance.getEmbeddings(i);
            }

            public int getEmbeddingsCount() {
                return instance.getEmbeddingsCount();
            }

            public List<Float> getEmbeddingsList() {
                return Collections.unmodifiableList(instance.getEmbeddingsList());
            }

            public Metadata getMetadata() {
                return instance.getMetadata();
            }

            public String getParentId() {
                return instance.getParentId();
            }

            public ByteString getParentIdBytes() {
                return instance.getParentIdBytes();
            }

            public Part getParts(int i) {
                return instance.getParts(i);
            }

            public int getPartsCount() {
                return instance.getPartsCount();
            }

            public List<Part> getPartsList() {
                return Collections.unmodifiableList(instance.getPartsList());
            }

            public String getRecordId() {
                return instance.getRecordId();
            }

            public ByteString getRecordIdBytes() {
                return instance.getRecordIdBytes();
            }

            public float getSimilarityScore() {
                return instance.getSimilarityScore();
            }

            public String getText() {
                return instance.getText();
            }

            public ByteString getTextBytes() {
                return instance.getTextBytes();
            }

            public boolean hasContentType() {
                return instance.hasContentType();
            }

            public boolean hasMetadata() {
                return instance.hasMetadata();
            }

            public boolean hasParentId() {
                return instance.hasParentId();
            }

            public boolean hasRecordId() {
                return instance.hasRecordId();
            }

            public boolean hasSimilarityScore() {
                return instance.hasSimilarityScore();
            }

            public boolean hasText() {
                return instance.hasText();
            }

            public Builder mergeMetadata(Metadata metadata) {
                copyOnWrite();
                instance.mergeMetadata(metadata);
                return this;
            }

            public Builder removeParts(int i) {
                copyOnWrite();
                instance.removeParts(i);
                return this;
            }

            public Builder setChildIds(int i, String s) {
                copyOnWrite();
                instance.setChildIds(i, s);
                return this;
            }

            public Builder setContentType(String s) {
                copyOnWrite();
                instance.setContentType(s);
                return this;
            }

            public Builder setContentTypeBytes(ByteString byteString) {
                copyOnWrite();
                instance.setContentTypeBytes(byteString);
                return this;
            }

            public Builder setEmbeddings(int i, float f) {
                copyOnWrite();
                instance.setEmbeddings(i, f);
                return this;
            }

            public Builder setMetadata(Metadata metadata) {
                copyOnWrite();
                instance.setMetadata(metadata);
                return this;
            }

            public Builder setMetadata(Metadata.Builder builder) {
                copyOnWrite();
                instance.setMetadata(builder.build());
                return this;
            }

            public Builder setParentId(String s) {
                copyOnWrite();
                instance.setParentId(s);
                return this;
            }

            public Builder setParentIdBytes(ByteString byteString) {
                copyOnWrite();
                instance.setParentIdBytes(byteString);
                return this;
            }

            public Builder setParts(int i, Part part) {
                copyOnWrite();
                instance.setParts(i, part);
                return this;
            }

            public Builder setRecordId(String s) {
                copyOnWrite();
                instance.setRecordId(s);
                return this;
            }

            public Builder setRecordIdBytes(ByteString byteString) {
                copyOnWrite();
                instance.setRecordIdBytes(byteString);
                return this;
            }

            public Builder setSimilarityScore(float f) {
                copyOnWrite();
                instance.setSimilarityScore(f);
                return this;
            }

            public Builder setText(String s) {
                copyOnWrite();
                instance.setText(s);
                return this;
            }

            public Builder setTextBytes(ByteString byteString) {
                copyOnWrite();
                instance.setTextBytes(byteString);
                return this;
            }

            public Builder addParts(Part.Builder builderForValue) {
                copyOnWrite();
                instance.addParts(builderForValue.build());
                return this;
            }

            public Builder addParts(int index, Part.Builder builderForValue) {
                copyOnWrite();
                instance.addParts(index, builderForValue.build());
                return this;
            }

            public Builder setParts(int index, Part.Builder builderForValue) {
                copyOnWrite();
                instance.setParts(index, builderForValue.build());
                return this;
            }
        }
    }

    public static final class KeyValuePair extends GeneratedMessageLite<KeyValuePair, KeyValuePair.Builder> implements KeyValuePairOrBuilder {
        private static final KeyValuePair DEFAULT_INSTANCE;
        public static final int KEY_FIELD_NUMBER = 1;
        private static volatile Parser<KeyValuePair> PARSER = null;
        public static final int VALUE_FIELD_NUMBER = 2;
        private String key_ = "";
        private String value_ = "";

        private KeyValuePair() {
        }

        private void clearKey() {
            this.key_ = getDefaultInstance().getKey();
        }

        private void clearValue() {
            this.value_ = getDefaultInstance().getValue();
        }

        public static KeyValuePair getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyValuePair prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static KeyValuePair parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static KeyValuePair parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static KeyValuePair parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyValuePair parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static KeyValuePair parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static KeyValuePair parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static KeyValuePair parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static KeyValuePair parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static KeyValuePair parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyValuePair parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static KeyValuePair parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyValuePair parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser<KeyValuePair> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setKey(String value) {
            value.getClass();
            this.key_ = value;
        }

        private void setKeyBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.key_ = value.toStringUtf8();
        }

        private void setValue(String value) {
            value.getClass();
            this.value_ = value;
        }

        private void setValueBytes(ByteString value) {
            checkByteStringIsUtf8(value);
            this.value_ = value.toStringUtf8();
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyValuePair();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\u0208\u0002\u0208", new Object[]{"key_", "value_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<KeyValuePair> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyValuePair.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                default:
                    throw null;
            }
        }

        public ByteString getKeyBytes() {
            return ByteString.copyFromUtf8(this.key_);
        }

        public ByteString getValueBytes() {
            return ByteString.copyFromUtf8(this.value_);
        }

        static {
            KeyValuePair defaultInstance = new KeyValuePair();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(KeyValuePair.class, defaultInstance);
        }

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<KeyValuePair, Builder>
                implements KeyValuePairOrBuilder {
            private Builder() {
                super(getDefaultInstance());
            }

            public Builder clearKey() {
                copyOnWrite();
                instance.clearKey();
                return this;
            }

            public Builder clearValue() {
                copyOnWrite();
                instance.clearValue();
                return this;
            }

            public String getKey() {
                return instance.getKey();
            }

            public ByteString getKeyBytes() {
                return instance.getKeyBytes();
            }

            public String getValue() {
                return instance.getValue();
            }

            public ByteString getValueBytes() {
                return instance.getValueBytes();
            }

            public Builder setKey(String s) {
                copyOnWrite();
                instance.setKey(s);
                return this;
            }

            public Builder setKeyBytes(ByteString byteString) {
                copyOnWrite();
                instance.setKeyBytes(byteString);
                return this;
            }

            public Builder setValue(String s) {
                copyOnWrite();
                instance.setValue(s);
                return this;
            }

            public Builder setValueBytes(ByteString byteString) {
                copyOnWrite();
                instance.setValueBytes(byteString);
                return this;
            }
        }

        @Override
        public String getKey() {
            return key_;
        }

        @Override
        public String getValue() {
            return value_;
        }
    }
}
