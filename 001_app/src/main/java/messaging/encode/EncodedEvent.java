/*
 * Wraps one MessagingClientEvent as a protobuf message whose single field, tag 1, is read through
 * getEvent, and toByteArray hands the whole wrapper to ProtobufEncoder for serialization.
 * Instances come from the constructor or from Builder, whose event stays null until setEvent is
 * called.
 */
package messaging.encode;

import com.google.firebase.encoders.proto.Protobuf;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

import encoding.ProtobufEncoder;

public final class EncodedEvent {

  public final MessagingClientEvent event;

  public EncodedEvent(MessagingClientEvent event) {
    this.event = event;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * The tag number is the field's identity in the encoded bytes, so changing it changes the wire
   * format that readers of these bytes expect.
   */
  @Protobuf(tag = 1)
  public MessagingClientEvent getEvent() {
    return this.event;
  }

  public byte[] toByteArray() {
    return ProtobufEncoder.encode(this);
  }

  public static final class Builder {

    public MessagingClientEvent event;

    public Builder() {
      this.event = null;
    }

    public EncodedEvent build() {
      return new EncodedEvent(this.event);
    }

    public Builder setEvent(MessagingClientEvent event) {
      this.event = event;
      return this;
    }
  }

  static {
    newBuilder().build();
  }
}
