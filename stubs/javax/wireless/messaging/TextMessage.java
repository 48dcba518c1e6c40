/*
 * Stand-in for JSR-120's TextMessage, used because no registry serves the Wireless Messaging API.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
