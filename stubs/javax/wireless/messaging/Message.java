/*
 * Stand-in for JSR-120's Message, used because no registry serves the Wireless Messaging API.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
