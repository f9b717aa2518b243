package com.qualario.pigame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

//---------------------------------------------------------------

//Android-specific classes simply make use of the Android widget classes to present simple
//promptings to the operator.

//---------------------------------------------------------------

//members used only from native code would otherwise be reported as unused
@SuppressWarnings("unused")

class PiGameNativeGui {
	PiGame m_Context;
	
	//constructor
	PiGameNativeGui(PiGame context){
		//set our member variable
		m_Context = context;
		
		//init the class
		nativeNativeGuiInit(this);	
	}
	
	//function that is called to show a dialog with a prompt
	public boolean FromNativeShowTextInputBox(String boxTitle, String boxMessage, String defaultPromptText){
		//run all dialogs on the UI thread
		m_Context.runOnUiThread(new Runnable() {
			// This runs later on the UI thread. The method returns true before the dialog is
			// shown, and the text arrives through nativeNativeGuiTextInputBoxResult, called on the
			// UI thread.
			public void run() {
				//create our dialog
				final Dialog dialog = new Dialog(m_Context);
				
				//show the soft keyboard
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				//set our title
				dialog.setTitle(boxTitle);

				final LinearLayout vLayout = new LinearLayout(m_Context);
	            vLayout.setOrientation(LinearLayout.VERTICAL);
	            
	            //make the message text centered
	            final TextView promptText = new TextView(m_Context);
	            promptText.setText(boxMessage);
	            // setWidth takes pixels, so the text is 300 pixels wide regardless of screen
	            // density.
	            promptText.setWidth(300);
	            promptText.setPadding(4, 0, 4, 10);
	            promptText.setGravity(Gravity.CENTER_HORIZONTAL);
	            vLayout.addView(promptText);

	            //create the text input field
				final EditText editText = new EditText(m_Context);
	            editText.setText(defaultPromptText);
	            // Selecting all on focus lets typing replace the default text.
	            editText.setSelectAllOnFocus(true);
	            editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
	            	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
	            		// An editor action, such as the keyboard's done key, reports 0, the same
	            		// as Okay, and closes the dialog.
	            		nativeNativeGuiTextInputBoxResult(0, editText.getText().toString());
						dialog.dismiss();
						return true;
	            	}
	            });
	            editText.requestFocus();
	            vLayout.addView(editText);
	            
	            //horizontal layout for the buttons
				final LinearLayout hLayout = new LinearLayout(m_Context);
				hLayout.setOrientation(LinearLayout.HORIZONTAL);
            	hLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	            vLayout.addView(hLayout);

	            //Add our buttons
				final Button okButton = new Button(m_Context);
				okButton.setText("Okay");
				okButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
						nativeNativeGuiTextInputBoxResult(0, editText.getText().toString());
						dialog.dismiss();
					
				}});
				hLayout.addView(okButton);

				final Button cancelButton = new Button(m_Context);
				cancelButton.setText("Cancel");
				cancelButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
	            		// Cancel reports 1 and still passes the current text.
	            		nativeNativeGuiTextInputBoxResult(1, editText.getText().toString());
						dialog.dismiss();
					
				}});
				hLayout.addView(cancelButton);
				
				// The back key or a tap outside the dialog reports the same as Cancel.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            public void onCancel(DialogInterface cancelledDialog) {
						nativeNativeGuiTextInputBoxResult(1, editText.getText().toString());
				}});
				
				//add our layout
				dialog.setContentView(vLayout);
				
				//show the dialog
				dialog.show();
            }
		});
		
		//all done
		return true;
	}
	
	// C++ de-marshaller interface functions
	private static native void nativeNativeGuiInit(PiGameNativeGui nativeGui);
	/**
	 * actionType is 0 for Okay or an editor action, and 1 for Cancel.
	 */
	private static native void nativeNativeGuiTextInputBoxResult(int actionType, String returnText);
}
