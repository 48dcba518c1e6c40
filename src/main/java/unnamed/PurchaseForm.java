package unnamed;

import game.GameEnter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Confirm works in two steps. The first press sends the SMS. After that succeeds, the next press
 * returns to the game. Cancel exits.
 */
public final class PurchaseForm extends Form implements CommandListener {
	/** midlet */
	private GameEnter midlet;
	/** purchase form command "confirm" */
	private Command confirmCommand = new Command("\u786e\u5b9a", Command.OK, 0);
	/** purchase form command "cancel" */
	private Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 0);
	/** true once the sms has been sent */
	public  boolean smsSent   = false;
	/** number the sms is sent to */
	public static String phoneNumber;
	/** sms content */
	public static String smsContent;
	/** level count shown in the prompt */
	public static int trialCount;
	/** sms prompt */
	private StringItem message = new StringItem("", "游戏体验次数已到，感谢您试玩本游戏，接下来的" + (PurchaseForm.trialCount) + "关将收费1.50元，是否购买？");
	
	public PurchaseForm(final GameEnter midlet) {
		super("");
		
		this.midlet = midlet;
		
		this.append(this.message);
		
		this.addCommand(confirmCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
	}
	/**
	 * command action
	 */
	public final void commandAction(final Command c, final Displayable d) {
		//ok command
		if (c == this.confirmCommand) {
			//send sms first 
			if(!this.smsSent){
				//show sending SMS on the screen
				this.message.setText("正在发送短信！");
				//send sms
				if(PurchaseForm.sendSms()){
					// After a successful send, record 1 of "try_times" is set to a 4-byte 0, or
					// added if the store is empty. A storage failure is ignored, and the purchase
					// still counts.
					this.message.setText("发送成功！是否开始游戏？");
					try{
						ByteArrayOutputStream bais = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bais);
						dos.writeInt(0);
						dos.close();
						byte[] b = bais.toByteArray();
						RecordStore recorder = RecordStore.openRecordStore("try_times", true);
						if (recorder.getNumRecords() > 0) {
							recorder.setRecord(1, b, 0, b.length);
						}else {
							recorder.addRecord(b, 0, b.length);
						}
					}catch (Exception e) {
					}
					// Set only after a successful send, so a failed send is retried on the next
					// confirm.
					this.smsSent = true;
				}else{
					this.message.setText("发送失败，是否继续？");
					// smsSent stays false here, so pressing confirm again retries the send.
					return;
				}
			}
			//the sms has been sent successfully
			else{
				((BlockEliminateScreen)midlet.canvas).resumeNextLevel();
				//the purchase is successful, go to game
				this.midlet.switchScreen(0);
			}
			// Returning here keeps a confirm from falling through to the cancel handling.
			return;
		}
		//cancel command
		else if(c == this.cancelCommand){
			//exit this game
			this.midlet.requestExit();
		}
	}
	/**
	 * send a short message
	 * @return true if the message was sent
	 */
	private static boolean sendSms(){
		String sAddress = "sms://"+PurchaseForm.phoneNumber;
		MessageConnection conn = null;
		TextMessage txtMsg = null;

		try{
			conn = (MessageConnection) Connector.open(sAddress);
			txtMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMsg.setAddress(sAddress);
			//text content
			txtMsg.setPayloadText(PurchaseForm.smsContent);
			conn.send(txtMsg);
			// A failure while closing is ignored, because the message has already been sent.
			try{
				conn.close();
			}catch(Exception e){
			}
			return true;
		}catch (Exception e) {
			// Any failure while opening, building or sending counts as not sent.
			return false;
		}
	}
	
	/**
	 * Reset the prompt
	 */
	public final void resetPrompt(){
		// Reads trialCount again, so a count changed after construction is shown.
		message.setText("游戏体验次数已到，感谢您试玩本游戏，接下来的" + (PurchaseForm.trialCount) + "关将收费1.50元，是否购买？");
		//prepare to send sms next time
		smsSent = false;
	}

}
