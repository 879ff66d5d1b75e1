package com.zenmebex.dcent.wam.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import fi.kapsi.koti.jpa.nanopb.Nanopb;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class Eos {
    private static Descriptors.FileDescriptor descriptor;
    private static final Descriptors.Descriptor internal_static_eos_transaction_req_parameter_t_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_eos_transaction_req_parameter_t_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_eos_transaction_res_parameter_t_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_eos_transaction_res_parameter_t_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_eos_get_pubkey_req_parameter_t_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_eos_get_pubkey_req_parameter_t_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_eos_get_pubkey_res_parameter_t_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_eos_get_pubkey_res_parameter_t_fieldAccessorTable;

    // Builds the file descriptor from the serialized eos.proto definition and wires up the message types.
    static {
        String[] descriptorData = {"\n\teos.proto\u0012\u0003eos\u001a\fnanopb.proto\"S\n\u001btransaction_req_parameter_t\u0012\u001b\n\u000bunsigned_tx\u0018\u0001 \u0002(\fB\u0006\u0092?\u0003\b\u00dc=\u0012\u0017\n\bkey_path\u0018\n \u0002(\tB\u0005\u0092?\u0002\b3\"8\n\u001btransaction_res_parameter_t\u0012\u0019\n\tsignature\u0018\u0001 \u0002(\tB\u0006\u0092?\u0003\b\u00c0>\"5\n\u001aget_pubkey_req_parameter_t\u0012\u0017\n\bkey_path\u0018\u0002 \u0002(\tB\u0005\u0092?\u0002\b3\"3\n\u001aget_pubkey_res_parameter_t\u0012\u0015\n\u0006pubkey\u0018\u0001 \u0002(\tB\u0005\u0092?\u0002\b=B\"\n\u001bcom.iotrust.dcent.wam.protoB\u0003Eos"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor fileDescriptor) {
                Eos.descriptor = fileDescriptor;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{Nanopb.getDescriptor()}, assigner);
        internal_static_eos_transaction_req_parameter_t_descriptor = (Descriptors.Descriptor) getDescriptor()
                .getMessageTypes().get(0);
        internal_static_eos_transaction_req_parameter_t_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_eos_transaction_req_parameter_t_descriptor,
                new String[]{"UnsignedTx", "KeyPath"});
        internal_static_eos_transaction_res_parameter_t_descriptor = (Descriptors.Descriptor) getDescriptor()
                .getMessageTypes().get(1);
        internal_static_eos_transaction_res_parameter_t_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_eos_transaction_res_parameter_t_descriptor,
                new String[]{"Signature"});
        internal_static_eos_get_pubkey_req_parameter_t_descriptor = (Descriptors.Descriptor) getDescriptor()
                .getMessageTypes().get(2);
        internal_static_eos_get_pubkey_req_parameter_t_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_eos_get_pubkey_req_parameter_t_descriptor,
                new String[]{"KeyPath"});
        internal_static_eos_get_pubkey_res_parameter_t_descriptor = (Descriptors.Descriptor) getDescriptor()
                .getMessageTypes().get(3);
        internal_static_eos_get_pubkey_res_parameter_t_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_eos_get_pubkey_res_parameter_t_descriptor,
                new String[]{"Pubkey"});
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(Nanopb.nanopb);
        registry.add(Nanopb.nanopb);
        registry.add(Nanopb.nanopb);
        registry.add(Nanopb.nanopb);
        registry.add(Nanopb.nanopb);
        Descriptors.FileDescriptor.internalUpdateFileDescriptor(Eos.descriptor, registry);
        Nanopb.getDescriptor();
    }

    private Eos() {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public interface get_pubkey_req_parameter_tOrBuilder extends MessageOrBuilder {
        boolean hasKeyPath();

        String getKeyPath();

        ByteString getKeyPathBytes();
    }

    public static final class get_pubkey_req_parameter_t extends GeneratedMessage implements get_pubkey_req_parameter_tOrBuilder {
        public static Parser<get_pubkey_req_parameter_t> PARSER = new AbstractParser<get_pubkey_req_parameter_t>() {
            public get_pubkey_req_parameter_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new get_pubkey_req_parameter_t(input, extensionRegistry);
            }
        };
        public static final int KEY_PATH_FIELD_NUMBER = 2;
        private static final get_pubkey_req_parameter_t defaultInstance;
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private Object keyPath_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private static final long serialVersionUID = 0L;

        private get_pubkey_req_parameter_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while(true) {
                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 18:
                                ByteString bytes = input.readBytes();
                                this.bitField0_ |= 1;
                                this.keyPath_ = bytes;
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }

                    return;
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.build();
                this.makeExtensionsImmutable();
            }
        }

        private get_pubkey_req_parameter_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private get_pubkey_req_parameter_t(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static get_pubkey_req_parameter_t getDefaultInstance() {
            return defaultInstance;
        }

        public get_pubkey_req_parameter_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return internal_static_eos_get_pubkey_req_parameter_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return internal_static_eos_get_pubkey_req_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(get_pubkey_req_parameter_t.class, Builder.class);
        }

        public Parser<get_pubkey_req_parameter_t> getParserForType() {
            return PARSER;
        }

        public boolean hasKeyPath() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getKeyPath() {
            Object ref = this.keyPath_;
            if (ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bytes = (ByteString)ref;
                String string = bytes.toStringUtf8();
                if (bytes.isValidUtf8()) {
                    this.keyPath_ = string;
                }

                return string;
            }
        }

        public ByteString getKeyPathBytes() {
            Object ref = this.keyPath_;
            if (ref instanceof String) {
                ByteString bytes = ByteString.copyFromUtf8((String)ref);
                this.keyPath_ = bytes;
                return bytes;
            } else {
                return (ByteString)ref;
            }
        }

        private void initFields() {
            this.keyPath_ = "";
        }

        public final boolean isInitialized() {
            byte memoized = this.memoizedIsInitialized;
            if (memoized == 1) {
                return true;
            } else if (memoized == 0) {
                return false;
            } else if (!this.hasKeyPath()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(2, this.getKeyPathBytes());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(2, this.getKeyPathBytes());
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static get_pubkey_req_parameter_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static get_pubkey_req_parameter_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static get_pubkey_req_parameter_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static get_pubkey_req_parameter_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static get_pubkey_req_parameter_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static get_pubkey_req_parameter_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static get_pubkey_req_parameter_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static get_pubkey_req_parameter_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static get_pubkey_req_parameter_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static get_pubkey_req_parameter_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(get_pubkey_req_parameter_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        static {
            defaultInstance = new get_pubkey_req_parameter_t(true);
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements get_pubkey_req_parameter_tOrBuilder {
            private int bitField0_;
            private Object keyPath_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_eos_get_pubkey_req_parameter_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return internal_static_eos_get_pubkey_req_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(get_pubkey_req_parameter_t.class, Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (get_pubkey_req_parameter_t.alwaysUseFieldBuilders) {
                    ;
                }

            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.keyPath_ = "";
                this.bitField0_ &= -2;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_eos_get_pubkey_req_parameter_t_descriptor;
            }

            public get_pubkey_req_parameter_t getDefaultInstanceForType() {
                return get_pubkey_req_parameter_t.getDefaultInstance();
            }

            public get_pubkey_req_parameter_t build() {
                get_pubkey_req_parameter_t result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public get_pubkey_req_parameter_t buildPartial() {
                get_pubkey_req_parameter_t result = new get_pubkey_req_parameter_t(this);
                int fromBitField0 = this.bitField0_;
                int toBitField0 = 0;
                if ((fromBitField0 & 1) == 1) {
                    toBitField0 |= 1;
                }

                result.keyPath_ = this.keyPath_;
                result.bitField0_ = toBitField0;
                this.onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof get_pubkey_req_parameter_t) {
                    return this.mergeFrom((get_pubkey_req_parameter_t)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(get_pubkey_req_parameter_t other) {
                if (other == get_pubkey_req_parameter_t.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasKeyPath()) {
                        this.bitField0_ |= 1;
                        this.keyPath_ = other.keyPath_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    return this;
                }
            }

            public final boolean isInitialized() {
                return this.hasKeyPath();
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                get_pubkey_req_parameter_t parsedMessage = null;

                try {
                    parsedMessage = get_pubkey_req_parameter_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (get_pubkey_req_parameter_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasKeyPath() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getKeyPath() {
                Object ref = this.keyPath_;
                if (!(ref instanceof String)) {
                    ByteString bytes = (ByteString)ref;
                    String string = bytes.toStringUtf8();
                    if (bytes.isValidUtf8()) {
                        this.keyPath_ = string;
                    }

                    return string;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getKeyPathBytes() {
                Object ref = this.keyPath_;
                if (ref instanceof String) {
                    ByteString bytes = ByteString.copyFromUtf8((String)ref);
                    this.keyPath_ = bytes;
                    return bytes;
                } else {
                    return (ByteString)ref;
                }
            }

            public Builder setKeyPath(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.keyPath_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearKeyPath() {
                this.bitField0_ &= -2;
                this.keyPath_ = get_pubkey_req_parameter_t.getDefaultInstance().getKeyPath();
                this.onChanged();
                return this;
            }

            public Builder setKeyPathBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.keyPath_ = value;
                    this.onChanged();
                    return this;
                }
            }
        }
    }

    public interface get_pubkey_res_parameter_tOrBuilder extends MessageOrBuilder {
        boolean hasPubkey();

        String getPubkey();

        ByteString getPubkeyBytes();
    }

    public static final class get_pubkey_res_parameter_t extends GeneratedMessage implements get_pubkey_res_parameter_tOrBuilder {
        public static Parser<get_pubkey_res_parameter_t> PARSER = new AbstractParser<get_pubkey_res_parameter_t>() {
            public get_pubkey_res_parameter_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new get_pubkey_res_parameter_t(input, extensionRegistry);
            }
        };
        public static final int PUBKEY_FIELD_NUMBER = 1;
        private static final get_pubkey_res_parameter_t defaultInstance;
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private Object pubkey_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private static final long serialVersionUID = 0L;

        private get_pubkey_res_parameter_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while(true) {
                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                ByteString bytes = input.readBytes();
                                this.bitField0_ |= 1;
                                this.pubkey_ = bytes;
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }

                    return;
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.build();
                this.makeExtensionsImmutable();
            }
        }

        private get_pubkey_res_parameter_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private get_pubkey_res_parameter_t(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static get_pubkey_res_parameter_t getDefaultInstance() {
            return defaultInstance;
        }

        public get_pubkey_res_parameter_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return internal_static_eos_get_pubkey_res_parameter_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return internal_static_eos_get_pubkey_res_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(get_pubkey_res_parameter_t.class, Builder.class);
        }

        public Parser<get_pubkey_res_parameter_t> getParserForType() {
            return PARSER;
        }

        public boolean hasPubkey() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getPubkey() {
            Object ref = this.pubkey_;
            if (ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bytes = (ByteString)ref;
                String string = bytes.toStringUtf8();
                if (bytes.isValidUtf8()) {
                    this.pubkey_ = string;
                }

                return string;
            }
        }

        public ByteString getPubkeyBytes() {
            Object ref = this.pubkey_;
            if (ref instanceof String) {
                ByteString bytes = ByteString.copyFromUtf8((String)ref);
                this.pubkey_ = bytes;
                return bytes;
            } else {
                return (ByteString)ref;
            }
        }

        private void initFields() {
            this.pubkey_ = "";
        }

        public final boolean isInitialized() {
            byte memoized = this.memoizedIsInitialized;
            if (memoized == 1) {
                return true;
            } else if (memoized == 0) {
                return false;
            } else if (!this.hasPubkey()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, this.getPubkeyBytes());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(1, this.getPubkeyBytes());
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static get_pubkey_res_parameter_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static get_pubkey_res_parameter_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static get_pubkey_res_parameter_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static get_pubkey_res_parameter_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static get_pubkey_res_parameter_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static get_pubkey_res_parameter_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static get_pubkey_res_parameter_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static get_pubkey_res_parameter_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static get_pubkey_res_parameter_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static get_pubkey_res_parameter_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(get_pubkey_res_parameter_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        static {
            defaultInstance = new get_pubkey_res_parameter_t(true);
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements get_pubkey_res_parameter_tOrBuilder {
            private int bitField0_;
            private Object pubkey_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_eos_get_pubkey_res_parameter_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return internal_static_eos_get_pubkey_res_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(get_pubkey_res_parameter_t.class, Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (get_pubkey_res_parameter_t.alwaysUseFieldBuilders) {
                    ;
                }

            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.pubkey_ = "";
                this.bitField0_ &= -2;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_eos_get_pubkey_res_parameter_t_descriptor;
            }

            public get_pubkey_res_parameter_t getDefaultInstanceForType() {
                return get_pubkey_res_parameter_t.getDefaultInstance();
            }

            public get_pubkey_res_parameter_t build() {
                get_pubkey_res_parameter_t result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public get_pubkey_res_parameter_t buildPartial() {
                get_pubkey_res_parameter_t result = new get_pubkey_res_parameter_t(this);
                int fromBitField0 = this.bitField0_;
                int toBitField0 = 0;
                if ((fromBitField0 & 1) == 1) {
                    toBitField0 |= 1;
                }

                result.pubkey_ = this.pubkey_;
                result.bitField0_ = toBitField0;
                this.onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof get_pubkey_res_parameter_t) {
                    return this.mergeFrom((get_pubkey_res_parameter_t)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(get_pubkey_res_parameter_t other) {
                if (other == get_pubkey_res_parameter_t.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasPubkey()) {
                        this.bitField0_ |= 1;
                        this.pubkey_ = other.pubkey_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    return this;
                }
            }

            public final boolean isInitialized() {
                return this.hasPubkey();
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                get_pubkey_res_parameter_t parsedMessage = null;

                try {
                    parsedMessage = get_pubkey_res_parameter_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (get_pubkey_res_parameter_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasPubkey() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getPubkey() {
                Object ref = this.pubkey_;
                if (!(ref instanceof String)) {
                    ByteString bytes = (ByteString)ref;
                    String string = bytes.toStringUtf8();
                    if (bytes.isValidUtf8()) {
                        this.pubkey_ = string;
                    }

                    return string;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getPubkeyBytes() {
                Object ref = this.pubkey_;
                if (ref instanceof String) {
                    ByteString bytes = ByteString.copyFromUtf8((String)ref);
                    this.pubkey_ = bytes;
                    return bytes;
                } else {
                    return (ByteString)ref;
                }
            }

            public Builder setPubkey(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.pubkey_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearPubkey() {
                this.bitField0_ &= -2;
                this.pubkey_ = get_pubkey_res_parameter_t.getDefaultInstance().getPubkey();
                this.onChanged();
                return this;
            }

            public Builder setPubkeyBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.pubkey_ = value;
                    this.onChanged();
                    return this;
                }
            }
        }
    }

    public interface transaction_req_parameter_tOrBuilder extends MessageOrBuilder {
        boolean hasUnsignedTx();

        ByteString getUnsignedTx();

        boolean hasKeyPath();

        String getKeyPath();

        ByteString getKeyPathBytes();
    }

    public static final class transaction_req_parameter_t extends GeneratedMessage implements transaction_req_parameter_tOrBuilder {
        public static Parser<transaction_req_parameter_t> PARSER = new AbstractParser<transaction_req_parameter_t>() {
            public transaction_req_parameter_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new transaction_req_parameter_t(input, extensionRegistry);
            }
        };
        public static final int UNSIGNED_TX_FIELD_NUMBER = 1;
        public static final int KEY_PATH_FIELD_NUMBER = 10;
        private static final transaction_req_parameter_t defaultInstance;
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private ByteString unsignedTx_;
        private Object keyPath_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private static final long serialVersionUID = 0L;

        private transaction_req_parameter_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while(true) {
                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                this.bitField0_ |= 1;
                                this.unsignedTx_ = input.readBytes();
                                break;
                            case 82:
                                ByteString bytes = input.readBytes();
                                this.bitField0_ |= 2;
                                this.keyPath_ = bytes;
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }

                    return;
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.build();
                this.makeExtensionsImmutable();
            }
        }

        private transaction_req_parameter_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private transaction_req_parameter_t(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static transaction_req_parameter_t getDefaultInstance() {
            return defaultInstance;
        }

        public transaction_req_parameter_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return internal_static_eos_transaction_req_parameter_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return internal_static_eos_transaction_req_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(transaction_req_parameter_t.class, Builder.class);
        }

        public Parser<transaction_req_parameter_t> getParserForType() {
            return PARSER;
        }

        public boolean hasUnsignedTx() {
            return (this.bitField0_ & 1) == 1;
        }

        public ByteString getUnsignedTx() {
            return this.unsignedTx_;
        }

        public boolean hasKeyPath() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getKeyPath() {
            Object ref = this.keyPath_;
            if (ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bytes = (ByteString)ref;
                String string = bytes.toStringUtf8();
                if (bytes.isValidUtf8()) {
                    this.keyPath_ = string;
                }

                return string;
            }
        }

        public ByteString getKeyPathBytes() {
            Object ref = this.keyPath_;
            if (ref instanceof String) {
                ByteString bytes = ByteString.copyFromUtf8((String)ref);
                this.keyPath_ = bytes;
                return bytes;
            } else {
                return (ByteString)ref;
            }
        }

        private void initFields() {
            this.unsignedTx_ = ByteString.EMPTY;
            this.keyPath_ = "";
        }

        public final boolean isInitialized() {
            byte memoized = this.memoizedIsInitialized;
            if (memoized == 1) {
                return true;
            } else if (memoized == 0) {
                return false;
            } else if (!this.hasUnsignedTx()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!this.hasKeyPath()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, this.unsignedTx_);
            }

            if ((this.bitField0_ & 2) == 2) {
                output.writeBytes(10, this.getKeyPathBytes());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(1, this.unsignedTx_);
                }

                if ((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeBytesSize(10, this.getKeyPathBytes());
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static transaction_req_parameter_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static transaction_req_parameter_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static transaction_req_parameter_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static transaction_req_parameter_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static transaction_req_parameter_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static transaction_req_parameter_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static transaction_req_parameter_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static transaction_req_parameter_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static transaction_req_parameter_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static transaction_req_parameter_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(transaction_req_parameter_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        static {
            defaultInstance = new transaction_req_parameter_t(true);
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements transaction_req_parameter_tOrBuilder {
            private int bitField0_;
            private ByteString unsignedTx_ = ByteString.EMPTY;
            private Object keyPath_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_eos_transaction_req_parameter_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return internal_static_eos_transaction_req_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(transaction_req_parameter_t.class, Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (transaction_req_parameter_t.alwaysUseFieldBuilders) {
                    ;
                }

            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.unsignedTx_ = ByteString.EMPTY;
                this.bitField0_ &= -2;
                this.keyPath_ = "";
                this.bitField0_ &= -3;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_eos_transaction_req_parameter_t_descriptor;
            }

            public transaction_req_parameter_t getDefaultInstanceForType() {
                return transaction_req_parameter_t.getDefaultInstance();
            }

            public transaction_req_parameter_t build() {
                transaction_req_parameter_t result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public transaction_req_parameter_t buildPartial() {
                transaction_req_parameter_t result = new transaction_req_parameter_t(this);
                int fromBitField0 = this.bitField0_;
                int toBitField0 = 0;
                if ((fromBitField0 & 1) == 1) {
                    toBitField0 |= 1;
                }

                result.unsignedTx_ = this.unsignedTx_;
                if ((fromBitField0 & 2) == 2) {
                    toBitField0 |= 2;
                }

                result.keyPath_ = this.keyPath_;
                result.bitField0_ = toBitField0;
                this.onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof transaction_req_parameter_t) {
                    return this.mergeFrom((transaction_req_parameter_t)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(transaction_req_parameter_t other) {
                if (other == transaction_req_parameter_t.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasUnsignedTx()) {
                        this.setUnsignedTx(other.getUnsignedTx());
                    }

                    if (other.hasKeyPath()) {
                        this.bitField0_ |= 2;
                        this.keyPath_ = other.keyPath_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    return this;
                }
            }

            public final boolean isInitialized() {
                if (!this.hasUnsignedTx()) {
                    return false;
                } else {
                    return this.hasKeyPath();
                }
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                transaction_req_parameter_t parsedMessage = null;

                try {
                    parsedMessage = transaction_req_parameter_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (transaction_req_parameter_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasUnsignedTx() {
                return (this.bitField0_ & 1) == 1;
            }

            public ByteString getUnsignedTx() {
                return this.unsignedTx_;
            }

            public Builder setUnsignedTx(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.unsignedTx_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearUnsignedTx() {
                this.bitField0_ &= -2;
                this.unsignedTx_ = transaction_req_parameter_t.getDefaultInstance().getUnsignedTx();
                this.onChanged();
                return this;
            }

            public boolean hasKeyPath() {
                return (this.bitField0_ & 2) == 2;
            }

            public String getKeyPath() {
                Object ref = this.keyPath_;
                if (!(ref instanceof String)) {
                    ByteString bytes = (ByteString)ref;
                    String string = bytes.toStringUtf8();
                    if (bytes.isValidUtf8()) {
                        this.keyPath_ = string;
                    }

                    return string;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getKeyPathBytes() {
                Object ref = this.keyPath_;
                if (ref instanceof String) {
                    ByteString bytes = ByteString.copyFromUtf8((String)ref);
                    this.keyPath_ = bytes;
                    return bytes;
                } else {
                    return (ByteString)ref;
                }
            }

            public Builder setKeyPath(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 2;
                    this.keyPath_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearKeyPath() {
                this.bitField0_ &= -3;
                this.keyPath_ = transaction_req_parameter_t.getDefaultInstance().getKeyPath();
                this.onChanged();
                return this;
            }

            public Builder setKeyPathBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 2;
                    this.keyPath_ = value;
                    this.onChanged();
                    return this;
                }
            }
        }
    }

    public interface transaction_res_parameter_tOrBuilder extends MessageOrBuilder {
        boolean hasSignature();

        String getSignature();

        ByteString getSignatureBytes();
    }

    public static final class transaction_res_parameter_t extends GeneratedMessage implements transaction_res_parameter_tOrBuilder {
        public static Parser<transaction_res_parameter_t> PARSER = new AbstractParser<transaction_res_parameter_t>() {
            public transaction_res_parameter_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new transaction_res_parameter_t(input, extensionRegistry);
            }
        };
        public static final int SIGNATURE_FIELD_NUMBER = 1;
        private static final transaction_res_parameter_t defaultInstance;
        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private Object signature_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private static final long serialVersionUID = 0L;

        private transaction_res_parameter_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while(true) {
                    while(!done) {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                ByteString bytes = input.readBytes();
                                this.bitField0_ |= 1;
                                this.signature_ = bytes;
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }

                    return;
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.build();
                this.makeExtensionsImmutable();
            }
        }

        private transaction_res_parameter_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private transaction_res_parameter_t(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static transaction_res_parameter_t getDefaultInstance() {
            return defaultInstance;
        }

        public transaction_res_parameter_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return internal_static_eos_transaction_res_parameter_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return internal_static_eos_transaction_res_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(transaction_res_parameter_t.class, Builder.class);
        }

        public Parser<transaction_res_parameter_t> getParserForType() {
            return PARSER;
        }

        public boolean hasSignature() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getSignature() {
            Object ref = this.signature_;
            if (ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bytes = (ByteString)ref;
                String string = bytes.toStringUtf8();
                if (bytes.isValidUtf8()) {
                    this.signature_ = string;
                }

                return string;
            }
        }

        public ByteString getSignatureBytes() {
            Object ref = this.signature_;
            if (ref instanceof String) {
                ByteString bytes = ByteString.copyFromUtf8((String)ref);
                this.signature_ = bytes;
                return bytes;
            } else {
                return (ByteString)ref;
            }
        }

        private void initFields() {
            this.signature_ = "";
        }

        public final boolean isInitialized() {
            byte memoized = this.memoizedIsInitialized;
            if (memoized == 1) {
                return true;
            } else if (memoized == 0) {
                return false;
            } else if (!this.hasSignature()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, this.getSignatureBytes());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(1, this.getSignatureBytes());
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static transaction_res_parameter_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static transaction_res_parameter_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static transaction_res_parameter_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static transaction_res_parameter_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static transaction_res_parameter_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static transaction_res_parameter_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static transaction_res_parameter_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static transaction_res_parameter_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static transaction_res_parameter_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static transaction_res_parameter_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(transaction_res_parameter_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        static {
            defaultInstance = new transaction_res_parameter_t(true);
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements transaction_res_parameter_tOrBuilder {
            private int bitField0_;
            private Object signature_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_eos_transaction_res_parameter_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return internal_static_eos_transaction_res_parameter_t_fieldAccessorTable.ensureFieldAccessorsInitialized(transaction_res_parameter_t.class, Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (transaction_res_parameter_t.alwaysUseFieldBuilders) {
                    ;
                }

            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.signature_ = "";
                this.bitField0_ &= -2;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_eos_transaction_res_parameter_t_descriptor;
            }

            public transaction_res_parameter_t getDefaultInstanceForType() {
                return transaction_res_parameter_t.getDefaultInstance();
            }

            public transaction_res_parameter_t build() {
                transaction_res_parameter_t result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public transaction_res_parameter_t buildPartial() {
                transaction_res_parameter_t result = new transaction_res_parameter_t(this);
                int fromBitField0 = this.bitField0_;
                int toBitField0 = 0;
                if ((fromBitField0 & 1) == 1) {
                    toBitField0 |= 1;
                }

                result.signature_ = this.signature_;
                result.bitField0_ = toBitField0;
                this.onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof transaction_res_parameter_t) {
                    return this.mergeFrom((transaction_res_parameter_t)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(transaction_res_parameter_t other) {
                if (other == transaction_res_parameter_t.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasSignature()) {
                        this.bitField0_ |= 1;
                        this.signature_ = other.signature_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    return this;
                }
            }

            public final boolean isInitialized() {
                return this.hasSignature();
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                transaction_res_parameter_t parsedMessage = null;

                try {
                    parsedMessage = transaction_res_parameter_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (transaction_res_parameter_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasSignature() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getSignature() {
                Object ref = this.signature_;
                if (!(ref instanceof String)) {
                    ByteString bytes = (ByteString)ref;
                    String string = bytes.toStringUtf8();
                    if (bytes.isValidUtf8()) {
                        this.signature_ = string;
                    }

                    return string;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getSignatureBytes() {
                Object ref = this.signature_;
                if (ref instanceof String) {
                    ByteString bytes = ByteString.copyFromUtf8((String)ref);
                    this.signature_ = bytes;
                    return bytes;
                } else {
                    return (ByteString)ref;
                }
            }

            public Builder setSignature(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.signature_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearSignature() {
                this.bitField0_ &= -2;
                this.signature_ = transaction_res_parameter_t.getDefaultInstance().getSignature();
                this.onChanged();
                return this;
            }

            public Builder setSignatureBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.signature_ = value;
                    this.onChanged();
                    return this;
                }
            }
        }
    }
}
