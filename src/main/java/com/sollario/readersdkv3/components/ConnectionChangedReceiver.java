/*
 * Passes connectivity changes from the ConnectivityReceiver base class on to one optional
 * listener: each overridden callback runs the base behaviour first and then notifies the listener
 * that setListener stored, if there is one.
 */
package com.sollario.readersdkv3.components;

import com.sollario.readersdkv3.utils.ConnectivityReceiver;

public class ConnectionChangedReceiver extends ConnectivityReceiver{
	 // Net Connection Interface
	 public interface ConnectionChangeListener {
		 // Connection connected
		 public void connected();
		 // Connection disconnected
		 public void disconnected();
	 }
	 
	 /**
	  * Holds at most one listener. setListener replaces any earlier one, and null turns
	  * notification off.
	  */
	 public ConnectionChangeListener _listener;
	 
	 @Override
	 protected void connected() {
		 super.connected();
		 if(_listener != null){
			 _listener.connected();
		 }
	 }
	 
	 @Override
	 protected void disconnected() {
		 super.disconnected();
		 if(_listener !=null){
			 _listener.disconnected();
		 }
	 }
	 
	 public void setListener(ConnectionChangeListener listener){
		 _listener = listener;
	 }
}
