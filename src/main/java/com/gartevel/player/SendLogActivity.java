/*
 * Collects a bug report from the user and hands it to a sending app through a chooser. onCreate
 * proceeds only for ACTION_SEND_LOG: it builds mSendIntent from the recipients, data and subject
 * in the launching intent and keeps the logcat options for later. The OK button stays disabled
 * until both text fields hold non-blank text. Pressing it either runs CollectLogTask, which
 * captures logcat output on a background thread and passes it to sendMail, or calls sendMail with
 * null directly. sendMail fills in the subject and body, opens the chooser and finishes the
 * activity, and pausing cancels any running collection.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SendLogActivity extends Activity{
		/**
		 * Intent action that must launch this activity; any other action leaves mSendIntent null
		 * and copies no extras.
		 */
		public static final String ACTION_SEND_LOG = 
				"com.gartevel.intent.action.SEND_LOG";
		public static final String TAG = "com.xtralogic.android.logcollector";
        /**
         * Extra keys the launching intent may carry; onCreate reads the send action, data, log
         * file, additional info, filter specs, format and buffer from them.
         */
        public static final String EXTRA_SEND_INTENT_ACTION = 
        		"com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION";
        public static final String EXTRA_DATA = 
        		"com.xtralogic.logcollector.intent.extra.DATA";
        public static final String EXTRA_SHOW_UI = 
        		"com.xtralogic.logcollector.intent.extra.SHOW_UI";
        public static final String EXTRA_FILTER_SPECS = 
        		"com.xtralogic.logcollector.intent.extra.FILTER_SPECS";
        public static final String EXTRA_FORMAT = 
        		"com.xtralogic.logcollector.intent.extra.FORMAT";
        public static final String EXTRA_BUFFER = 
        		"com.xtralogic.logcollector.intent.extra.BUFFER";
        public static final String EXTRA_LOG_FILE = 
        		"com.xtralogic.logcollector.intent.extra.LOG_FILE";
        public static final String EXTRA_ADDITIONAL_INFO = 
        		"com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO";

        /**
         * Upper bound, in characters, on the log text placed in the mail body; sendMail drops the
         * oldest characters beyond it.
         */
        final int MAX_LOG_MESSAGE_LENGTH = 100000;
	    private Intent mSendIntent;
	    private EditText mEditTextSubject;
	    private EditText mEditTextDescription;
	    private ProgressDialog mProgressDialog;
	    private String mAdditonalInfo;
	    private String mLogFile;
	    private String[] mFilterSpecs;
	    private String mFormat;
	    private String mBuffer;
	    private CollectLogTask mCollectLogTask;
	    private Button mButtonOK;

	 	@Override
	    public void onCreate(Bundle savedInstanceState) {
		 	super.onCreate(savedInstanceState);
		 	
	        setContentView(R.layout.activity_send_log);
	        
	        initUIControls();
	        mSendIntent = null;
	        
	        Intent intent = getIntent();
	        String action = intent.getAction();
	        
	        // Without a send action there is nothing to launch, so the activity logs the problem
	        // and finishes at once.
	        if (ACTION_SEND_LOG.equals(action)) {
	            String sendAction = intent.getStringExtra(EXTRA_SEND_INTENT_ACTION);
	            if (sendAction == null) {
	                Log.e(Constants.TAG, "Quiting, EXTRA_SEND_INTENT_ACTION is not supplied");
	                finish();
	            } else {
	                // The data Uri and the recipient arrays are copied only when present, so a
	                // missing extra leaves the outgoing intent without that field.
	                mSendIntent = new Intent(sendAction);
	                Uri data = (Uri) intent.getParcelableExtra(EXTRA_DATA);
	                if (data != null) 
	                    mSendIntent.setData(data);
	                String[] emails = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
	                if (emails != null)
	                    mSendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
	                String[] ccs = intent.getStringArrayExtra(Intent.EXTRA_CC);
	                if (ccs != null)
	                    mSendIntent.putExtra(Intent.EXTRA_CC, ccs);
	                String[] bccs = intent.getStringArrayExtra(Intent.EXTRA_BCC);
	                if (bccs != null)
	                    mSendIntent.putExtra(Intent.EXTRA_BCC, bccs);
	                
	                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
	                // The subject also prefills the subject field, which runs the subject watcher;
	                // the OK button still stays off until a description is typed.
	                if (subject != null) {
	                    mSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	                    mEditTextSubject.setText(subject);
	                }
	                mLogFile = intent.getStringExtra(EXTRA_LOG_FILE);
	                mAdditonalInfo = intent.getStringExtra(EXTRA_ADDITIONAL_INFO);
	                mFilterSpecs = intent.getStringArrayExtra(EXTRA_FILTER_SPECS);
	                mFormat = intent.getStringExtra(EXTRA_FORMAT);
	                mBuffer = intent.getStringExtra(EXTRA_BUFFER);
				}
	        }
	    }
		
	    /**
	     * Must run after setContentView because it looks up views in that layout. The OK button
	     * starts disabled and the description field takes focus first.
	     */
	    private void initUIControls() {
	    	mEditTextSubject = (EditText) findViewById(R.id.editTextTitle);
	    	mEditTextSubject.addTextChangedListener(mTextWatcherSubject);
	    	mEditTextDescription = (EditText) findViewById(R.id.editTextDescription);
	    	mEditTextDescription.addTextChangedListener(mTextWatcherDesription);
	    	mEditTextDescription.setOnFocusChangeListener(mEditTextFocusChangeListener);
	    	mEditTextDescription.requestFocus();

	    	mButtonOK = (Button) findViewById(R.id.send_log_ok_button);
	    	mButtonOK.setEnabled(false);
	    	mButtonOK.setOnClickListener(mOKClickListener);
	    	Button buttonCancel = (Button) findViewById(R.id.send_log_cancel_button);
	    	buttonCancel.setOnClickListener(mCancelClickListener);
	    }

	    /**
		 * Enables the OK button only when both subject and description are filled.
		 */
	    private TextWatcher mTextWatcherSubject = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		        String subjectText = s.toString();
		        String descriptionText = mEditTextDescription.getText().toString();
		        mButtonOK.setEnabled(subjectText.trim().length() > 0 && 
		        				descriptionText.trim().length() > 0 ? true : false);
		    }
		            
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
		            
		    @Override
		    public void afterTextChanged(Editable editable) {  }
		};

	    /**
	     * Mirrors the subject watcher: s holds only the description, so the subject is read from
	     * its own field. Trimming means that whitespace alone keeps the button off.
	     */
	    private TextWatcher mTextWatcherDesription = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		        String descriptionText = s.toString();
		        String subjectText = mEditTextSubject.getText().toString();
		        mButtonOK.setEnabled(subjectText.trim().length() > 0 && 
		        				descriptionText.trim().length() > 0 ? true : false);
		    }
		    
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
		            
		    @Override
		    public void afterTextChanged(Editable editable) {  }
		};
	    
	    private View.OnClickListener mOKClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The checkbox decides whether a log is gathered first; when it is unchecked, the
	        	// mail is built straight away with no log.
	        	CheckBox cbSendLog = (CheckBox) findViewById(R.id.checkBoxCollectLog);
	        	if (cbSendLog.isChecked())
	        		collectAndSendLog();
	        	else
	        		sendMail(null);
	        }
	    };

	    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            finish();
	        }
	    };

	    /**
	     * Once the description field gains focus, the soft keyboard is kept visible for the
	     * window.
	     */
	    private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	        	if (hasFocus)
	        		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        }
	    };

	    /**
	     * Builds the logcat arguments in a fixed order: -v format, -b buffer, -f file, then each
	     * filter spec, adding each option only when its extra was given. For example, format
	     * "time" and one spec "*:E" give [-v, time, *:E]. CollectLogTask puts the logcat command
	     * and -d in front of these.
	     */
	    void collectAndSendLog() {
        	ArrayList<String> commandLine = new ArrayList<String>();
        	if (mFormat != null) {
                commandLine.add("-v");
                commandLine.add(mFormat);
        	}
        	if (mBuffer != null) {
                commandLine.add("-b");
                commandLine.add(mBuffer);
        	}
    		if (mLogFile != null) {
                commandLine.add("-f");
                commandLine.add(mLogFile);
    		}
    		if (mFilterSpecs != null) {
    			for (String filterSpec : mFilterSpecs) {
    				commandLine.add(filterSpec);
    			}
    		}
    		
    		mCollectLogTask = (CollectLogTask) new CollectLogTask().execute(commandLine);
	    }
	    
	    /**
	     * @param sb collected log, or null when no log is attached
	     */
	    void sendMail(StringBuilder sb) {
	    	if (sb != null) {
	    		// Keeps only the newest MAX_LOG_MESSAGE_LENGTH characters. A 150000-character log
	    		// gives start 50000, so its first 50000 characters are deleted; a shorter log
	    		// gives 0 and stays whole.
	    		int start = Math.max(sb.length() - MAX_LOG_MESSAGE_LENGTH, 0);
	    		if (start > 0)
	    			sb.delete(0, start);
	    		// The two inserts at position 0 run in reverse order, so the result reads
	    		// additional info, line separator, then the log.
	    		if (mAdditonalInfo != null) {
	    			sb.insert(0, Constants.LINE_SEPARATOR);
	    			sb.insert(0, mAdditonalInfo);
	    		}
	    		if (mLogFile != null) {
	    			mSendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mLogFile));
	    		}
	    	}
	    	mSendIntent.setType("text/plain");
	    	// The subject is read from the field at send time, replacing any subject copied in
	    	// onCreate, so the user's edits win.
	    	mSendIntent.putExtra(Intent.EXTRA_SUBJECT, mEditTextSubject.getText().toString());
	    	String descriptionText = mEditTextDescription.getText().toString();
	    	// The body is the possibly trimmed log followed by the description; without a log it
	    	// is the additional info, or nothing, followed by the description.
	    	if (sb != null) {
	        	mSendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString() + descriptionText);
	        } else {
	        	mSendIntent.putExtra(Intent.EXTRA_TEXT,
	        			(mAdditonalInfo != null ? mAdditonalInfo : "") + descriptionText);
	        }

	        startActivity(Intent.createChooser(mSendIntent, 
	        			getString(R.string.chooser_title)));
	    	if (sb != null)
	    		dismissProgressDialog();

	    	// Finishing right after starting the chooser closes this screen whether or not the
	    	// user completes the send.
	    	finish();
	    }
	    
	    /**
		 * Runs logcat with the given arguments and collects its output.
		 */
	    private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {
	        /**
	         * Runs on the UI thread before the background work, so the progress dialog is up while
	         * logcat runs.
	         */
	        @Override
	        protected void onPreExecute() {
	            showProgressDialog(getString(R.string.acquiring_log_progress_dialog_message));
	        }

	        @SuppressWarnings("boxing")
			@Override
	        protected StringBuilder doInBackground(ArrayList<String>... params) {
	            final StringBuilder log = new StringBuilder();
	            try {
	            	ArrayList<String> commandLine = new ArrayList<String>();
	            	// -d makes logcat dump the current buffer and exit, so the read loop below
	            	// ends instead of following the log forever.
	            	commandLine.add("logcat");
        			commandLine.add("-d");
	            	// Only the first argument list is used; null or empty params run logcat with
	            	// just -d.
	            	ArrayList<String> arguments = ((params != null) && (params.length > 0)) ? params[0] : null;
	            	if (null != arguments)
	            	{
	            		commandLine.addAll(arguments);
	            	}

	                Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
	                BufferedReader bufferedReader = new BufferedReader(
	                        new InputStreamReader(process.getInputStream()));

	                String line;
	                // readLine strips the line breaks, so each line is rejoined with
	                // Constants.LINE_SEPARATOR.
	                while ((line = bufferedReader.readLine()) != null) {
	                    log.append(line);
	                    log.append(Constants.LINE_SEPARATOR);
	                }
	                bufferedReader.close();
	                process.destroy();

	            } catch (IOException e) {
	                // A failure is only logged: whatever was read so far, possibly nothing, is
	                // still returned and mailed.
	                Log.e(Constants.TAG, "CollectLogTask.doInBackground failed", e);
	            }
	            return log;
	        }

	        @Override
	        protected void onPostExecute(StringBuilder log) {
	            sendMail(log);
	        }
	    }
	    
	    void showErrorDialog(String errorMessage) {
	        new AlertDialog.Builder(this)
	            .setTitle(getString(R.string.app_name))
	            .setMessage(errorMessage)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setPositiveButton(android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            finish();
	                        }
	                    }).show();
	    }

	    void showProgressDialog(String message) {
	        mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setIndeterminate(true);
	        mProgressDialog.setMessage(message);
	        // Cancelling the dialog, e.g. with Back, stops the collection and leaves the activity.
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	cancellCollectTask();
	            	finish();
	            }
	        });
	        mProgressDialog.show();
	    }

	    private void dismissProgressDialog() {
	        if (mProgressDialog != null && mProgressDialog.isShowing()) {
	            mProgressDialog.dismiss();
	            mProgressDialog = null;
	        }
	    }

	    void cancellCollectTask() {
	        // Only a running task is cancelled; cancel(true) may interrupt the background thread,
	        // and the field is cleared afterward.
	        if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
	        	mCollectLogTask.cancel(true);
	        	mCollectLogTask = null;
	        }
	    }

	    @Override
	    protected void onPause() {
	    	// Leaving the screen stops log collection and closes its dialog before the framework's
	    	// pause runs.
	    	cancellCollectTask();
	        dismissProgressDialog();
	        super.onPause();
	    }

}
