package com.google.mediapipe.tasks.retrieval.semanticretriever.proto;

public final class VectorStoresProto {
  private VectorStoresProto() {}

  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {}

  /** Protobuffer Type for a table config */
  public static final class TableConfig
      extends com.google.protobuf.GeneratedMessageLite<TableConfig, TableConfig.Builder>
      implements TableConfigOrBuilder {
    private TableConfig() {}

    /** Message Type for a column config */
    public static final class ColumnConfig
        extends com.google.protobuf.GeneratedMessageLite<ColumnConfig, ColumnConfig.Builder>
        implements ColumnConfigOrBuilder {
      private ColumnConfig() {}

      /** Types of key. */
      public enum KeyType implements com.google.protobuf.Internal.EnumLite {
        DEFAULT_NOT_KEY(0),
        PRIMARY_KEY(1),
        UNRECOGNIZED(-1),
        ;

        public static final int DEFAULT_NOT_KEY_VALUE = 0;
        public static final int PRIMARY_KEY_VALUE = 1;

        @Override
        public final int getNumber() {
          if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException(
                "Can't get the number of an unknown enum value.");
          }
          return value;
        }

        /**
         * @param value The number of the enum to look for.
         * @return The enum associated with the given number.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static KeyType valueOf(int value) {
          return forNumber(value);
        }

        public static KeyType forNumber(int value) {
          switch (value) {
            case 0: return DEFAULT_NOT_KEY;
            case 1: return PRIMARY_KEY;
            default: return null;
          }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<KeyType>
            internalGetValueMap() {
          return internalValueMap;
        }
        private static final com.google.protobuf.Internal.EnumLiteMap<
            KeyType> internalValueMap =
              new com.google.protobuf.Internal.EnumLiteMap<KeyType>() {
                @java.lang.Override
                public KeyType findValueByNumber(int number) {
                  return KeyType.forNumber(number);
                }
              };

        public static com.google.protobuf.Internal.EnumVerifier 
            internalGetVerifier() {
          return KeyTypeVerifier.INSTANCE;
        }

        private static final class KeyTypeVerifier implements 
             com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new KeyTypeVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return KeyType.forNumber(number) != null;
            }
          };

        private final int value;

        private KeyType(int value) {
          this.value = value;
        }
      }

      private int bitField0_;
      public static final int NAME_FIELD_NUMBER = 1;
      private java.lang.String name_ = "";
      /**
       * <code>optional string name = 1;</code>
       * @return Whether the name field is set.
       */
      @java.lang.Override
      public boolean hasName() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional string name = 1;</code>
       * @return The name.
       */
      @java.lang.Override
      public java.lang.String getName() {
        return name_;
      }
      /**
       * <code>optional string name = 1;</code>
       * @return The bytes for name.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getNameBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(name_);
      }
      /**
       * <code>optional string name = 1;</code>
       * @param value The name to set.
       */
      private void setName(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000001;
        name_ = value;
      }
      /**
       * <code>optional string name = 1;</code>
       */
      private void clearName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        name_ = getDefaultInstance().getName();
      }
      /**
       * <code>optional string name = 1;</code>
       * @param value The bytes for name to set.
       */
      private void setNameBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
          name_ = value.toStringUtf8();
          bitField0_ |= 0x00000001;
      }

      public static final int SQL_TYPE_FIELD_NUMBER = 2;
      private java.lang.String sqlType_ = "";
      /**
       * <code>optional string sql_type = 2;</code>
       * @return Whether the sqlType field is set.
       */
      @java.lang.Override
      public boolean hasSqlType() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional string sql_type = 2;</code>
       * @return The sqlType.
       */
      @java.lang.Override
      public java.lang.String getSqlType() {
        return sqlType_;
      }
      /**
       * <code>optional string sql_type = 2;</code>
       * @return The bytes for sqlType.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getSqlTypeBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(sqlType_);
      }
      /**
       * <code>optional string sql_type = 2;</code>
       * @param value The sqlType to set.
       */
      private void setSqlType(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000002;
        sqlType_ = value;
      }
      /**
       * <code>optional string sql_type = 2;</code>
       */
      private void clearSqlType() {
        bitField0_ = (bitField0_ & ~0x00000002);
        sqlType_ = getDefaultInstance().getSqlType();
      }
      /**
       * <code>optional string sql_type = 2;</code>
       * @param value The bytes for sqlType to set.
       */
      private void setSqlTypeBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
          sqlType_ = value.toStringUtf8();
          bitField0_ |= 0x00000002;
      }

      public static final int KEY_TYPE_FIELD_NUMBER = 6;
      private int keyType_;
      /**
       * <code>optional KeyType key_type = 6;</code>
       * @return Whether the keyType field is set.
       */
      @java.lang.Override
      public boolean hasKeyType() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional KeyType key_type = 6;</code>
       * @return The enum numeric value on the wire for keyType.
       */
      @java.lang.Override
      public int getKeyTypeValue() {
        return keyType_;
      }
      /**
       * <code>optional KeyType key_type = 6;</code>
       * @param value The enum numeric value on the wire for keyType to set.
       */
      private void setKeyTypeValue(int value) {
          bitField0_ |= 0x00000004;
        keyType_ = value;
      }
      /**
       * <code>optional KeyType key_type = 6;</code>
       * @return The keyType.
       */
      @java.lang.Override
      public KeyType getKeyType() {
        KeyType result = KeyType.forNumber(keyType_);
        return result == null ? KeyType.UNRECOGNIZED : result;
      }
      /**
       * <code>optional KeyType key_type = 6;</code>
       * @param value The keyType to set.
       */
      private void setKeyType(KeyType value) {
        keyType_ = value.getNumber();
          bitField0_ |= 0x00000004;
      }
      /**
       * <code>optional KeyType key_type = 6;</code>
       */
      private void clearKeyType() {
        bitField0_ = (bitField0_ & ~0x00000004);
        keyType_ = 0;
      }

      public static final int AUTO_INCREMENT_FIELD_NUMBER = 7;
      private boolean autoIncrement_;
      /**
       * <code>optional bool auto_increment = 7;</code>
       * @return Whether the autoIncrement field is set.
       */
      @java.lang.Override
      public boolean hasAutoIncrement() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional bool auto_increment = 7;</code>
       * @return The autoIncrement.
       */
      @java.lang.Override
      public boolean getAutoIncrement() {
        return autoIncrement_;
      }
      /**
       * <code>optional bool auto_increment = 7;</code>
       * @param value The autoIncrement to set.
       */
      private void setAutoIncrement(boolean value) {
        bitField0_ |= 0x00000008;
        autoIncrement_ = value;
      }
      /**
       * <code>optional bool auto_increment = 7;</code>
       */
      private void clearAutoIncrement() {
        bitField0_ = (bitField0_ & ~0x00000008);
        autoIncrement_ = false;
      }

      public static final int IS_NULLABLE_FIELD_NUMBER = 8;
      private boolean isNullable_;
      /**
       * <code>optional bool is_nullable = 8;</code>
       * @return Whether the isNullable field is set.
       */
      @java.lang.Override
      public boolean hasIsNullable() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional bool is_nullable = 8;</code>
       * @return The isNullable.
       */
      @java.lang.Override
      public boolean getIsNullable() {
        return isNullable_;
      }
      /**
       * <code>optional bool is_nullable = 8;</code>
       * @param value The isNullable to set.
       */
      private void setIsNullable(boolean value) {
        bitField0_ |= 0x00000010;
        isNullable_ = value;
      }
      /**
       * <code>optional bool is_nullable = 8;</code>
       */
      private void clearIsNullable() {
        bitField0_ = (bitField0_ & ~0x00000010);
        isNullable_ = false;
      }

      public static ColumnConfig parseFrom(
          java.nio.ByteBuffer data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static ColumnConfig parseFrom(
          java.nio.ByteBuffer data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ColumnConfig parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static ColumnConfig parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ColumnConfig parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static ColumnConfig parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ColumnConfig parseFrom(java.io.InputStream input)
          throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input);
      }
      public static ColumnConfig parseFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static ColumnConfig parseDelimitedFrom(java.io.InputStream input)
          throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }
      public static ColumnConfig parseDelimitedFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static ColumnConfig parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input);
      }
      public static ColumnConfig parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
      }
      public static Builder newBuilder(ColumnConfig prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
      }

      /**
       * Protobuffer Type for a column config
       */
      public static final class Builder extends
          com.google.protobuf.GeneratedMessageLite.Builder<
            ColumnConfig, Builder> implements
          ColumnConfigOrBuilder {
        // Construct using com.google.mediapipe.tasks.retrieval.semanticretriever.proto.VectorStoresProto.TableConfig.ColumnConfig.newBuilder()
        private Builder() {
          super(DEFAULT_INSTANCE);
        }


        /**
         * <code>optional string name = 1;</code>
         * @return Whether the name field is set.
         */
        @java.lang.Override
        public boolean hasName() {
          return instance.hasName();
        }
        /**
         * <code>optional string name = 1;</code>
         * @return The name.
         */
        @java.lang.Override
        public java.lang.String getName() {
          return instance.getName();
        }
        /**
         * <code>optional string name = 1;</code>
         * @return The bytes for name.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getNameBytes() {
          return instance.getNameBytes();
        }
        /**
         * <code>optional string name = 1;</code>
         * @param value The name to set.
         * @return This builder for chaining.
         */
        public Builder setName(
            java.lang.String value) {
          copyOnWrite();
          instance.setName(value);
          return this;
        }
        /**
         * <code>optional string name = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearName() {
          copyOnWrite();
          instance.clearName();
          return this;
        }
        /**
         * <code>optional string name = 1;</code>
         * @param value The bytes for name to set.
         * @return This builder for chaining.
         */
        public Builder setNameBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setNameBytes(value);
          return this;
        }

        /**
         * <code>optional string sql_type = 2;</code>
         * @return Whether the sqlType field is set.
         */
        @java.lang.Override
        public boolean hasSqlType() {
          return instance.hasSqlType();
        }
        /**
         * <code>optional string sql_type = 2;</code>
         * @return The sqlType.
         */
        @java.lang.Override
        public java.lang.String getSqlType() {
          return instance.getSqlType();
        }
        /**
         * <code>optional string sql_type = 2;</code>
         * @return The bytes for sqlType.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getSqlTypeBytes() {
          return instance.getSqlTypeBytes();
        }
        /**
         * <code>optional string sql_type = 2;</code>
         * @param value The sqlType to set.
         * @return This builder for chaining.
         */
        public Builder setSqlType(
            java.lang.String value) {
          copyOnWrite();
          instance.setSqlType(value);
          return this;
        }
        /**
         * <code>optional string sql_type = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearSqlType() {
          copyOnWrite();
          instance.clearSqlType();
          return this;
        }
        /**
         * <code>optional string sql_type = 2;</code>
         * @param value The bytes for sqlType to set.
         * @return This builder for chaining.
         */
        public Builder setSqlTypeBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setSqlTypeBytes(value);
          return this;
        }

        /**
         * <code>optional KeyType key_type = 6;</code>
         * @return Whether the keyType field is set.
         */
        @java.lang.Override
        public boolean hasKeyType() {
          return instance.hasKeyType();
        }
        /**
         * <code>optional KeyType key_type = 6;</code>
         * @return The enum numeric value on the wire for keyType.
         */
        @java.lang.Override
        public int getKeyTypeValue() {
          return instance.getKeyTypeValue();
        }
        /**
         * <code>optional KeyType key_type = 6;</code>
         * @param value The enum numeric value on the wire for keyType to set.
         * @return This builder for chaining.
         */
        public Builder setKeyTypeValue(int value) {
          copyOnWrite();
          instance.setKeyTypeValue(value);
          return this;
        }
        /**
         * <code>optional KeyType key_type = 6;</code>
         * @return The keyType.
         */
        @java.lang.Override
        public KeyType getKeyType() {
          return instance.getKeyType();
        }
        /**
         * <code>optional KeyType key_type = 6;</code>
         * @param value The keyType to set.
         * @return This builder for chaining.
         */
        public Builder setKeyType(KeyType value) {
          copyOnWrite();
          instance.setKeyType(value);
          return this;
        }
        /**
         * <code>optional KeyType key_type = 6;</code>
         * @return This builder for chaining.
         */
        public Builder clearKeyType() {
          copyOnWrite();
          instance.clearKeyType();
          return this;
        }

        /**
         * <code>optional bool auto_increment = 7;</code>
         * @return Whether the autoIncrement field is set.
         */
        @java.lang.Override
        public boolean hasAutoIncrement() {
          return instance.hasAutoIncrement();
        }
        /**
         * <code>optional bool auto_increment = 7;</code>
         * @return The autoIncrement.
         */
        @java.lang.Override
        public boolean getAutoIncrement() {
          return instance.getAutoIncrement();
        }
        /**
         * <code>optional bool auto_increment = 7;</code>
         * @param value The autoIncrement to set.
         * @return This builder for chaining.
         */
        public Builder setAutoIncrement(boolean value) {
          copyOnWrite();
          instance.setAutoIncrement(value);
          return this;
        }
        /**
         * <code>optional bool auto_increment = 7;</code>
         * @return This builder for chaining.
         */
        public Builder clearAutoIncrement() {
          copyOnWrite();
          instance.clearAutoIncrement();
          return this;
        }

        /**
         * <code>optional bool is_nullable = 8;</code>
         * @return Whether the isNullable field is set.
         */
        @java.lang.Override
        public boolean hasIsNullable() {
          return instance.hasIsNullable();
        }
        /**
         * <code>optional bool is_nullable = 8;</code>
         * @return The isNullable.
         */
        @java.lang.Override
        public boolean getIsNullable() {
          return instance.getIsNullable();
        }
        /**
         * <code>optional bool is_nullable = 8;</code>
         * @param value The isNullable to set.
         * @return This builder for chaining.
         */
        public Builder setIsNullable(boolean value) {
          copyOnWrite();
          instance.setIsNullable(value);
          return this;
        }
        /**
         * <code>optional bool is_nullable = 8;</code>
         * @return This builder for chaining.
         */
        public Builder clearIsNullable() {
          copyOnWrite();
          instance.clearIsNullable();
          return this;
        }
      }
      @java.lang.Override
      @java.lang.SuppressWarnings({"unchecked"})
      protected final java.lang.Object dynamicMethod(
          com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
          java.lang.Object arg0, java.lang.Object arg1) {
        switch (method) {
          case NEW_MUTABLE_INSTANCE: {
            return new ColumnConfig();
          }
          case NEW_BUILDER: {
            return new Builder();
          }
          case BUILD_MESSAGE_INFO: {
              java.lang.Object[] objects = new java.lang.Object[] {
                "bitField0_",
                "name_",
                "sqlType_",
                "keyType_",
                "autoIncrement_",
                "isNullable_",
              };
              java.lang.String info =
                  "\u0000\u0005\u0000\u0001\u0001\b\u0005\u0000\u0000\u0000\u0001\u1208\u0000\u0002" +
                  "\u1208\u0001\u0006\u100c\u0002\u0007\u1007\u0003\b\u1007\u0004";
              return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
          case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
          }
          case GET_PARSER: {
            com.google.protobuf.Parser<ColumnConfig> parser = PARSER;
            if (parser == null) {
              synchronized (ColumnConfig.class) {
                parser = PARSER;
                if (parser == null) {
                  parser =
                      new DefaultInstanceBasedParser<ColumnConfig>(
                          DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
        }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    default: {
      throw null;
    }
    }
      }


      private static final ColumnConfig DEFAULT_INSTANCE;
      static {
        ColumnConfig defaultInstance = new ColumnConfig();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          ColumnConfig.class, defaultInstance);
      }

      public static ColumnConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile com.google.protobuf.Parser<ColumnConfig> PARSER;

      public static com.google.protobuf.Parser<ColumnConfig> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }
    }

    public interface ColumnConfigOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

      /**
       * <code>optional string name = 1;</code>
       * @return Whether the name field is set.
       */
      boolean hasName();
      /**
       * <code>optional string name = 1;</code>
       * @return The name.
       */
      java.lang.String getName();
      /**
       * <code>optional string name = 1;</code>
       * @return The bytes for name.
       */
      com.google.protobuf.ByteString
          getNameBytes();

      /**
       * <code>optional string sql_type = 2;</code>
       * @return Whether the sqlType field is set.
       */
      boolean hasSqlType();
      /**
       * <code>optional string sql_type = 2;</code>
       * @return The sqlType.
       */
      java.lang.String getSqlType();
      /**
       * <code>optional string sql_type = 2;</code>
       * @return The bytes for sqlType.
       */
      com.google.protobuf.ByteString
          getSqlTypeBytes();

      /**
       * <code>optional KeyType key_type = 6;</code>
       * @return Whether the keyType field is set.
       */
      boolean hasKeyType();
      /**
       * <code>optional KeyType key_type = 6;</code>
       * @return The enum numeric value on the wire for keyType.
       */
      int getKeyTypeValue();
      /**
       * <code>optional KeyType key_type = 6;</code>
       * @return The keyType.
       */
      TableConfig.ColumnConfig.KeyType getKeyType();

      /**
       * <code>optional bool auto_increment = 7;</code>
       * @return Whether the autoIncrement field is set.
       */
      boolean hasAutoIncrement();
      /**
       * <code>optional bool auto_increment = 7;</code>
       * @return The autoIncrement.
       */
      boolean getAutoIncrement();

      /**
       * <code>optional bool is_nullable = 8;</code>
       * @return Whether the isNullable field is set.
       */
      boolean hasIsNullable();
      /**
       * <code>optional bool is_nullable = 8;</code>
       * @return The isNullable.
       */
      boolean getIsNullable();
    }

    private int bitField0_;
    public static final int NAME_FIELD_NUMBER = 1;
    private java.lang.String name_ = "";
    /**
     * <code>optional string name = 1;</code>
     * @return Whether the name field is set.
     */
    @java.lang.Override
    public boolean hasName() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string name = 1;</code>
     * @return The name.
     */
    @java.lang.Override
    public java.lang.String getName() {
      return name_;
    }
    /**
     * <code>optional string name = 1;</code>
     * @return The bytes for name.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getNameBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(name_);
    }
    /**
     * <code>optional string name = 1;</code>
     * @param value The name to set.
     */
    private void setName(
        java.lang.String value) {
      value.getClass();
      bitField0_ |= 0x00000001;
      name_ = value;
    }
    /**
     * <code>optional string name = 1;</code>
     */
    private void clearName() {
      bitField0_ = (bitField0_ & ~0x00000001);
      name_ = getDefaultInstance().getName();
    }
    /**
     * <code>optional string name = 1;</code>
     * @param value The bytes for name to set.
     */
    private void setNameBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
        name_ = value.toStringUtf8();
        bitField0_ |= 0x00000001;
    }

    public static final int COLUMNS_FIELD_NUMBER = 2;
    private com.google.protobuf.Internal.ProtobufList<ColumnConfig> columns_ = emptyProtobufList();
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    @java.lang.Override
    public java.util.List<ColumnConfig> getColumnsList() {
      return columns_;
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    public java.util.List<? extends ColumnConfigOrBuilder>
        getColumnsOrBuilderList() {
      return columns_;
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    @java.lang.Override
    public int getColumnsCount() {
      return columns_.size();
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    @java.lang.Override
    public ColumnConfig getColumns(int index) {
      return columns_.get(index);
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    public ColumnConfigOrBuilder getColumnsOrBuilder(
        int index) {
      return columns_.get(index);
    }
    private void ensureColumnsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<ColumnConfig> tmp =
          columns_;
      if (!tmp.isModifiable()) {
        columns_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    private void setColumns(
        int index, ColumnConfig value) {
      value.getClass();
  ensureColumnsIsMutable();
      columns_.set(index, value);
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    private void addColumns(ColumnConfig value) {
      value.getClass();
  ensureColumnsIsMutable();
      columns_.add(value);
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    private void addColumns(
        int index, ColumnConfig value) {
      value.getClass();
  ensureColumnsIsMutable();
      columns_.add(index, value);
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    private void addAllColumns(
        java.lang.Iterable<? extends ColumnConfig> values) {
      ensureColumnsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, columns_);
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    private void clearColumns() {
      columns_ = emptyProtobufList();
    }
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    private void removeColumns(int index) {
      ensureColumnsIsMutable();
      columns_.remove(index);
    }

    public static TableConfig parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TableConfig parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TableConfig parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TableConfig parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TableConfig parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TableConfig parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TableConfig parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static TableConfig parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TableConfig parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static TableConfig parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TableConfig parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static TableConfig parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(TableConfig prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuffer Type for a table config
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          TableConfig, Builder> implements
        TableConfigOrBuilder {
      // Construct using com.google.mediapipe.tasks.retrieval.semanticretriever.proto.VectorStoresProto.TableConfig.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>optional string name = 1;</code>
       * @return Whether the name field is set.
       */
      @java.lang.Override
      public boolean hasName() {
        return instance.hasName();
      }
      /**
       * <code>optional string name = 1;</code>
       * @return The name.
       */
      @java.lang.Override
      public java.lang.String getName() {
        return instance.getName();
      }
      /**
       * <code>optional string name = 1;</code>
       * @return The bytes for name.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getNameBytes() {
        return instance.getNameBytes();
      }
      /**
       * <code>optional string name = 1;</code>
       * @param value The name to set.
       * @return This builder for chaining.
       */
      public Builder setName(
          java.lang.String value) {
        copyOnWrite();
        instance.setName(value);
        return this;
      }
      /**
       * <code>optional string name = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearName() {
        copyOnWrite();
        instance.clearName();
        return this;
      }
      /**
       * <code>optional string name = 1;</code>
       * @param value The bytes for name to set.
       * @return This builder for chaining.
       */
      public Builder setNameBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setNameBytes(value);
        return this;
      }

      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      @java.lang.Override
      public java.util.List<ColumnConfig> getColumnsList() {
        return java.util.Collections.unmodifiableList(
            instance.getColumnsList());
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      @java.lang.Override
      public int getColumnsCount() {
        return instance.getColumnsCount();
      }/**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      @java.lang.Override
      public ColumnConfig getColumns(int index) {
        return instance.getColumns(index);
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder setColumns(
          int index, ColumnConfig value) {
        copyOnWrite();
        instance.setColumns(index, value);
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder setColumns(
          int index, ColumnConfig.Builder builderForValue) {
        copyOnWrite();
        instance.setColumns(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder addColumns(ColumnConfig value) {
        copyOnWrite();
        instance.addColumns(value);
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder addColumns(
          int index, ColumnConfig value) {
        copyOnWrite();
        instance.addColumns(index, value);
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder addColumns(
          ColumnConfig.Builder builderForValue) {
        copyOnWrite();
        instance.addColumns(builderForValue.build());
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder addColumns(
          int index, ColumnConfig.Builder builderForValue) {
        copyOnWrite();
        instance.addColumns(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder addAllColumns(
          java.lang.Iterable<? extends ColumnConfig> values) {
        copyOnWrite();
        instance.addAllColumns(values);
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder clearColumns() {
        copyOnWrite();
        instance.clearColumns();
        return this;
      }
      /**
       * <code>repeated ColumnConfig columns = 2;</code>
       */
      public Builder removeColumns(int index) {
        copyOnWrite();
        instance.removeColumns(index);
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new TableConfig();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "bitField0_",
              "name_",
              "columns_",
              ColumnConfig.class,
            };
            java.lang.String info =
                "\u0000\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u1208\u0000\u0002" +
                "\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<TableConfig> parser = PARSER;
          if (parser == null) {
            synchronized (TableConfig.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<TableConfig>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
  case GET_MEMOIZED_IS_INITIALIZED: {
    return (byte) 1;
  }
  default: {
    throw null;
  }
  }
    }


    private static final TableConfig DEFAULT_INSTANCE;
    static {
      TableConfig defaultInstance = new TableConfig();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        TableConfig.class, defaultInstance);
    }

    public static TableConfig getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TableConfig> PARSER;

    public static com.google.protobuf.Parser<TableConfig> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface TableConfigOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>optional string name = 1;</code>
     * @return Whether the name field is set.
     */
    boolean hasName();
    /**
     * <code>optional string name = 1;</code>
     * @return The name.
     */
    java.lang.String getName();
    /**
     * <code>optional string name = 1;</code>
     * @return The bytes for name.
     */
    com.google.protobuf.ByteString
        getNameBytes();

    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    java.util.List<TableConfig.ColumnConfig> 
        getColumnsList();
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    TableConfig.ColumnConfig getColumns(int index);
    /**
     * <code>repeated ColumnConfig columns = 2;</code>
     */
    int getColumnsCount();
  }
}
