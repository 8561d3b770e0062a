/*
 * Holds one chat message: its text, whether it is unread, whether the user sent it, and when.
 * Three constructors go through init and stamp the current time, while the fourth reads the time
 * from a string.
 */
package com.sylevia.firstbase.models;

import java.util.Date;

public class SyleViaMessage {

	public String message;
	public boolean unread = true;
	public Date timestamp; 
	public boolean isMine = false;
	
	public SyleViaMessage(final String msg){
		init(msg, true, false);
	}
	
	public SyleViaMessage(final String message, final boolean unread) {
		init(message, unread, false);
	}
	
	public SyleViaMessage(final String message, final boolean unread, final boolean isMine) {
		init(message, unread, isMine);
	}
	
	/**
	 * The timestamp string must hold epoch milliseconds, or Long.parseLong throws. An isSender of
	 * 1 marks the message as the user's own, and unread keeps its default of true.
	 */
	public SyleViaMessage(final String msg, final int isSender, final String timestamp) {
		this.message = msg;
		this.isMine = isSender == 1;
		this.timestamp = new Date(Long.parseLong(timestamp));
	}
	
	private void init(final String message, final boolean unread, final boolean isMine) {
		this.message = message;
		this.unread = unread;
		this.isMine = isMine;
		this.timestamp = new Date();
	}
}
