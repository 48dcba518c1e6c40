/*
 * Stand-in for the phone's SMS network, used because no registry serves the Wireless Messaging
 * API. MicroEmulator's Connector opens it for "sms://" addresses by this class name. Sending a
 * purchase SMS is billing, so it answers unpaid: send fails with an IOException. Only a test's own
 * call to setPaid makes it answer paid; then it keeps the last message sent for the test to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private static boolean paid = false;
	/** address and text of the last message sent while paid */
	public static String lastAddress, lastText;

	public static void setPaid(boolean answer) {
		paid = answer;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("unpaid");
		}
		lastAddress = ((Text) message).address;
		lastText = ((Text) message).text;
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		String address, text;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
