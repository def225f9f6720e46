/*
 * Sends and receives SMS text through the wireless messaging API, with one background thread
 * running a small state machine kept in state. queueSms records an address and body and moves
 * state from 0 to 1; the thread then sends, reports success (2) or failure (-1) on game.smsForm,
 * and returns to 0. The listener callback raises unread; when the thread is idle it turns one
 * pending message into state 5, reads it and appends it to messageLog. A message ending in '~'
 * shows the whole log and queues an "UPDATED" reply to game.phoneNumber.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsMessenger implements Runnable,MessageListener{    
	private DragRacing      game;
	
    /**
     * Collects every payload read so far and is not cleared anywhere in this class, so a log shown
     * after a '~' includes earlier bundles.
     */
    private String          messageLog = "";
	private String          lastMessage = "";
	
	/**
	 * 0 is idle, 1 sending, 2 sent, -1 failed and 5 reading; it is volatile so that writes from
	 * queueSms on another thread are seen by run.
	 */
	private volatile byte   state=0;
	private volatile int    unread=0;//messages told of and not yet read
    	
    private String 	        address="";
    private String  	    body="";
    
    private String[]        connections;
    
    private Message         message;	
    private Thread		    thread;
        
    private int 	        retryCount=0;
    private boolean         sending;
    
    /**
     * Listening connection on game.smsPort; sendMessage opens its own short-lived connection
     * instead.
     */
    private MessageConnection connection;
    
    public SmsMessenger(DragRacing gameRef){
        
        game = gameRef;
        String url = "sms://:"+game.smsPort;
        
		if(connection==null) {
			
	        //listener initiation
            try {
                // On failure the error is printed and construction goes on with connection still
                // null.
                connection = (MessageConnection)Connector.open(url); 
                connection.setMessageListener(this);
            } catch(IOException e) {
                e.printStackTrace();                
            }
		}
		// listConnections(true) returns this suite's push connections that have input waiting;
		// here they are only printed.
		connections = PushRegistry.listConnections(true);
		for (int i = 0; i < connections.length; i++) {
	        System.out.println("connection   "+ connections[i]);        
		}
    
		if((null == connections) || (connections.length == 0)) {
			System.out.println("Waiting for SMS");
		}


		// thread is always null in a new object, so each instance starts exactly one thread.
		if (thread==null) {
            thread = new Thread(this);
            thread.start();
        }
        
    }
    /**
     * Only counts the message and leaves reading to run, since receive blocks; synchronized
     * because run decrements the same counter.
     */
    public final synchronized void notifyIncomingMessage(MessageConnection conn) {
        unread++;
    }
    
	/**
	 * The request is dropped silently unless the state is idle, so an in-progress send is not
	 * overwritten, and callers cannot tell whether it was accepted.
	 */
	public final void queueSms(String dest,String body) {
        if(state==0) {
        	this.address = dest;
        	this.body = body;
        	state = 1;
        }
    }
    
    public final void run(){
	    Thread thisThread = Thread.currentThread();
	    
	        while (thisThread == thread) {
	            
	            if(state==1) {//sending
	            
		            if(!sending) {
		                
		                sending = true;
				        boolean sent = sendMessage();
				        System.out.println("sent "+sent);
		                if(sent) {
		                    state = 2;  				            
		                    sending= false;
		                } else {
		                    if(retryCount<0) {
		                        retryCount++;
		                        state = 1;
		                        sending= false;
		                    } else {
		                        // The failure is reported by the -1 branch on the next pass.
		                        state = -1;
		                        retryCount = 0;  				            				        
		                        sending= false;
		                    }
		                }
		            }
		            
		            // Waits one second between send passes.
		            pause(1000);
		            
	            } else if(state==2) {//screen action from here
					
	                // Replaces whatever smsForm showed with the outcome, then waits before the
	                // next poll.
	                game.smsForm.deleteAll();
	               game.smsForm.append("Message Sent");
	                System.out.println("Messge sent");
	                state = 0;
	                retryCount=0;
	                
	                pause(0);
	            } else if(state==-1) {//dialog for fail sending
	                game.smsForm.deleteAll();
	                game.smsForm.append("message sending failure. game can not be started or you can start with the default profile.");
					System.out.println("message sending failure. game can not be started or you can start with the default profile.");
					state = 0;
					retryCount=0;
					
					pause(0);
					
	            } else if(state==5) {//inbox management                
	                
	                boolean readed = receiveMessage();
	                if(readed) {
	                    messageLog= messageLog+lastMessage;
	                    
		                // A '~' as the final character marks the end of a bundle; the length check
		                // keeps charAt off an empty payload.
		                if(lastMessage.length()>0 && lastMessage.charAt(lastMessage.length()-1)=='~') {
		                    game.smsForm.deleteAll();
		                    game.smsForm.append("Final Message Recd: "+messageLog);
			                System.out.println(messageLog);
			                // state must be 0 before queueSms, which ignores calls in any other
			                // state, so the confirmation reply is accepted.
			                state = 0;
			                
			                // Sending a message back to confirm the reception of bundle
				            
				            queueSms(game.phoneNumber,"UPDATED");
				            
		                } else {
				            state = 0;
				            pause(0);
				        } 
				        
		            } else {
		                state = 0;
		                pause(0);
		            }
	                
	                
	            } else if(unread>0) {//a message told of: read once the state before it is done
	                // The decrement holds the same monitor as notifyIncomingMessage, so a count
	                // arriving at the same moment is not lost; state 5 then performs one receive.
	                synchronized(this) {
	                    unread--;
	                }
	                state = 5;
	            }
	        }
    }
    
    private boolean receiveMessage(){
        boolean readMsg = false;
        try {
            // receive blocks until a message arrives on the listening port.
            message = connection.receive();
            
            if (message != null) {
                message.getAddress();
                if (message instanceof TextMessage) {
                    lastMessage = ((TextMessage)message).getPayloadText();
                } else {
                    // data (binary)
                    StringBuffer buf = new StringBuffer();
                    byte[] data =
                        ((BinaryMessage)message).getPayloadData();
                    // A binary payload becomes two-digit lowercase hex, each followed by a space;
                    // for example, bytes 0x0A and 0xFF give "0a ff ".
                    for (int i=0; i<data.length; i++) {
                        int c = 0xFF & data[i]; // Unsigned byte
                        if (c < 0x10) {
                            buf.append("0");
                        }
                        buf.append(Integer.toHexString(c));
                        buf.append(' ');
                    }
                    lastMessage = buf.toString();
                }
                readMsg = true;                
                System.out.println("MSG readed: "+lastMessage);
                
                

            }
        } catch (IOException e) {
            // Any read error reports the message as not read, and run returns to idle.
            readMsg = false;
            System.out.println("Can not be readed");
        }
        
        return readMsg;
        
        
    }

    /**
     * time 0 waits at most one second here, and other values wait that many milliseconds; an
     * interrupt just ends the wait early.
     */
    private void pause(int time){
        try{
            synchronized(this) {
                if(time==0) {
                    this.wait(1000);
                } else {
                    this.wait(time);
                }
            }
        } catch (Exception e){
        }
    }
    
    private boolean sendMessage(){
        
	    String addr;
	    
	    if(address.startsWith("sms://")) {
	        addr = address;
	    } else {
	        addr = "sms://" + this.address;
	    }
	    	    
        // This local connection shadows the field, so the listening connection stays open while
        // this one is closed below.
        MessageConnection connection = null;
        boolean sent=false;
        try{
            connection = 
                (MessageConnection)Connector.open(addr);
            TextMessage msg = (TextMessage)
                connection.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(addr);
           
            msg.setPayloadText(body);
            connection.send(msg);
            
            // sent is set before the listener is registered again, so an error in that step is
            // printed but the send still counts as done.
            sent=true;
            
            this.connection.setMessageListener(this);

        } catch (Throwable t){            
            System.out.println("Send caught: ");
			t.printStackTrace();
        }
        // The connection is closed whether or not the send worked; a close error is printed and
        // does not change the result.
        if(connection!=null) {
            try {
                connection.close();
            } catch(IOException e){
                System.out.println("Closing connection caught: ");
                e.printStackTrace();
            }
        }
        return sent;
    }
}
