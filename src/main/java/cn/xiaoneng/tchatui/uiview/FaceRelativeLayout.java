/*
 * Builds a chat input bar: a text box capped at 400 characters, send and plus buttons, a voice
 * toggle, and one shared panel with a view pager of grids and dot indicators. The panel shows
 * either emoji pages or a single page of function entries. Call loadData after inflation and after
 * setModel and setChatData. It builds the function list, sizes the grid, looks up the child views,
 * wires listeners and restores the session's draft. onClick does nothing unless ChatManager's
 * current session exists and is transferred; otherwise it switches layouts through panelMode,
 * inputMode and voiceMode. saveDraft and restoreDraft keep the text or voice state on the current
 * session as draftState 0, 1 or 2.
 */
package cn.xiaoneng.tchatui.uiview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.core.chat.FunctionItem;
import cn.xiaoneng.core.chat.ChatListener;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.tchatui.adapter.FaceGridAdapter;
import cn.xiaoneng.tchatui.adapter.FacePagerAdapter;
import cn.xiaoneng.tchatui.adapter.FunctionGridAdapter;
import cn.xiaoneng.tchatui.adapter.PlainPagerAdapter;
import cn.xiaoneng.tchatui.activity.ShowAlbumActivity;
import cn.xiaoneng.tchatui.activity.ShowCameraActivity;
import cn.xiaoneng.tchatui.activity.ValuationActivity;
import cn.xiaoneng.tchatui.face.FaceManager;
import cn.xiaoneng.tchatui.model.FaceItem;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.chat.ChatSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the face, plus, voice, send buttons and the text box, and as
 * the item listener for the emoji grids only. The function grids use functionClickListener
 * instead.
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Pages in the pager, rebuilt on every face or plus click. Index 0 and the last index always
	 * hold blank views, so real pages run from 1 to size minus 2.
	 */
	private ArrayList<View> pageViews;
    private LinearLayout dotsContainer;
    /**
     * One dot per entry of pageViews, blanks included; the page listeners use its size to spot the
     * trailing blank page.
     */
    private ArrayList<ImageView> dotViews;
    private ImageButton faceButton,plusButton;//表情按钮,plusButton按钮
    private MyViewPager viewPager;
    /**
     * Each inner list becomes one seven-column emoji grid page, in the same order as faceAdapters.
     */
    private List<List<FaceItem>> faceGroups;
    
    public EditText inputEditText;//编辑框
    private Button sendButton;//发送按钮
    private RelativeLayout facePanel;//表情面板
    public Button recordButton;
    private ImageButton voiceButton;//语音切换按钮
    
    /**
     * Index into faceAdapters of the visible emoji page: pager position minus one, because of the
     * leading blank. For example, position 1 gives 0 and position 2 gives 1.
     */
    private int currentPage = 0;
    /**
     * After loadData this holds exactly one list, functionItems, so the function panel has a
     * single real page.
     */
    List<List<FunctionItem>> itemPages = null;
    private List<FunctionGridAdapter> functionAdapters = null;
    
    public InputMethodManager inputMethodManager = null;
    public List<FunctionItem> functionItems;
    private List<FaceGridAdapter> faceAdapters;
    
    /**
     * Set to true by a send tap only while the panel is hidden, and reset to false on every click
     * that passes the session checks.
     */
    public boolean sendPending = false;
    /** Told of taps on the function grid; the chat screen sets it. */
    public AdapterView.OnItemClickListener functionClickListener = null;
    
    private ChatSession chatSession = null;
    /**
     * Number of function cells after padding: 3, 4 or 8. setPanelHeight also reads it to choose
     * the function panel height.
     */
    private int gridSize;
    private int columnCount;
    
    /**
     * Chooses which default entries buildFunctionItems creates (0 or 1). Set it before loadData,
     * because the list is built there.
     */
    public int model=0;
    
    private String confirmText;
    private String cancelText;
    
    /**
     * Each constructor keeps the context, which is later used for resources, the input method
     * service and every view built in code.
     */
    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void setModel(int model){
		this.model = model;		
	}
	
	public void setChatData(ChatSession chatData){
		this.chatSession = chatData;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FaceRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
    /**
     * Must run after the layout is inflated, since initViews finds the children by id.
     */
    public void loadData()
    {
   	 	faceGroups = FaceManager.getInstance().faceGroups;//获得当前的所有表情
        // A session with a config supplies its own function items; otherwise only the defaults for
        // the current model are used.
        if (chatSession!=null && chatSession.sessionConfig != null)
        {
       	 	functionItems = buildFunctionItems(chatSession.sessionConfig.functionItems);
        }
        else
        {
       	 	functionItems = buildFunctionItems(null);
        }
        
        // Two items give 3 columns and 3 cells, one of them blank; six items give 4 columns and 8
        // cells, two of them blank. Counts above 8 match no branch, so both values stay as they
        // were.
        if(functionItems.size() <= 3){
    	    columnCount = 3;
    	    gridSize= 3;
    	}
    	if(functionItems.size() == 4){
    	    columnCount = 4;
    	    gridSize = 4;
    	}
    	if(functionItems.size() > 4 && functionItems.size() <= 8){// 最大支持8个
    	    columnCount = 4;
    	    gridSize= 8;
    	}
        
        // Pads the list with empty cells (icon 0, empty name, id equal to the index) so that the
        // last row of the grid is full.
        for(int i=0;i<gridSize;i++){
    	    FunctionItem fi = new FunctionItem();
    	    if(i >= functionItems.size()){
    		fi.iconResId = 0;
    		fi.name = "";
    		fi.id = i;   		
    		functionItems.add(fi);
    	    }
        }

        itemPages = new ArrayList<List<FunctionItem>>();
        itemPages.add(functionItems);
        // Runs last, so that the list and the column count are ready before a plus click builds
        // the grid.
        initViews();
    }


	/**
	 * Always creates an album entry (id 0) and a camera entry (id 1). Model 0 adds one evaluation
	 * entry with id 2. Model 1 adds five entries with ids 2 to 6, and none of them has an activity
	 * class. A failure while reading resources is printed, and the items added up to that point
	 * are kept.
	 */
	public List<FunctionItem> buildFunctionItems(List<FunctionItem> funs)
	{
		List<FunctionItem> list = new ArrayList<FunctionItem>();
		try
		{
			Resources res = context.getResources();
			
        	FunctionItem it = new FunctionItem();
        	it.id=0;
        	it.name=res.getString(R.string.xnchatui_function_name_image);
        	it.activityClass=ShowAlbumActivity.class;
        	it.iconResId=R.drawable.chat_photo_style;
        	list.add(it);
        	
        	it = new FunctionItem();
        	it.id=1;
        	it.name=res.getString(R.string.xnchatui_function_name_camera);
        	it.activityClass=ShowCameraActivity.class;
        	it.iconResId=R.drawable.chat_camera_style;
        	list.add(it);
        	
        	if(model==0){
	        	it = new FunctionItem();
	        	it.id=2;
	        	it.name=res.getString(R.string.xnchatui_function_name_evaluation);
	        	it.activityClass=ValuationActivity.class;
	        	it.iconResId=R.drawable.chat_summary_style;
	        	list.add(it);
        	}else if(model==1){
        		it = new FunctionItem();
	        	it.id=2;
	        	it.name=res.getString(R.string.xnchatui_function_name_phrase);
	        	it.activityClass=null;
	        	it.iconResId=R.drawable.chat_phrase_style;
	        	list.add(it);
	        	
	        	it = new FunctionItem();
	        	it.id=3;
	        	it.name=res.getString(R.string.xnchatui_function_name_invite_evaluation);
	        	it.activityClass=null;
	        	it.iconResId=R.drawable.chat_summary_style;
	        	list.add(it);
	        	
	        	it = new FunctionItem();
	        	it.id=4;
	        	it.name=res.getString(R.string.xnchatui_function_name_blacklist);
	        	it.activityClass=null;
	        	it.iconResId=R.drawable.chat_blacklist_style;
	        	list.add(it);
	        	
	        	it = new FunctionItem();
	        	it.id=5;
	        	it.name=res.getString(R.string.xnchatui_function_name_consultation_sum);
	        	it.activityClass=null;
	        	it.iconResId=R.drawable.chat_conclusion_style;
	        	list.add(it);
	        	
	        	it = new FunctionItem();
	        	it.id=6;
	        	it.name=res.getString(R.string.xnchatui_function_name_transfer);
	        	it.activityClass=null;
	        	it.iconResId=R.drawable.chat_transfer_style;
	        	list.add(it);
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    	
    	// A non-empty funs list is returned as given, and the defaults built above are dropped.
    	if(funs==null || funs.size()==0) return list;
    	
    	if (model==0)
    	{
    	}
    	else if(model==1)
    	{
    		
    	}
    	return funs;
	}
	
    /**
     * The confirm and cancel labels read here feed the ConfirmDialog in onClick. The layout must
     * contain every id looked up below, or the listener calls on the missing views will fail.
     */
    private void initViews() {
    	confirmText = getResources().getString(R.string.xn_confirm);
    	cancelText = getResources().getString(R.string.xn_cancel);
    	inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	
        viewPager = (MyViewPager)findViewById(R.id.vp_contains);
        inputEditText = (EditText)findViewById(R.id.et_sendmessage);
        recordButton = (Button)findViewById(R.id.btn_record);   
        voiceButton = (ImageButton)findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(this);
       
        dotsContainer = (LinearLayout)findViewById(R.id.iv_image);
        inputEditText.setOnClickListener(this);
        faceButton = (ImageButton)findViewById(R.id.btn_face);
        faceButton.setOnClickListener(this);
        facePanel = (RelativeLayout)findViewById(R.id.ll_facechoose);
        plusButton = (ImageButton)findViewById(R.id.btn_plus);
        plusButton.setOnClickListener(this);
        sendButton= (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        inputEditText.addTextChangedListener(textWatcher);
        // Gaining focus in the text box closes an open panel and restores the emoji icon on the
        // face button.
        inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {  
            @Override  
            public void onFocusChange(View v, boolean hasFocus) {  
                if(hasFocus) { 
                	if(facePanel.getVisibility() == View.VISIBLE){
                		facePanel.setVisibility(View.GONE);
                		faceButton.setBackgroundResource(R.drawable.emo);
                	}
                }  
            }  
        });
        
        // Comes after the views and inputMethodManager are set, because restoreDraft uses both.
        restoreDraft();
    }
    
    /**
     * Does nothing until the first plus click, since functionAdapters is only created in
     * buildFunctionPages.
     */
    public void refreshFunctionAdapters(){
    	if (functionAdapters == null || functionAdapters.size() == 0) return;
    	
    	for(FunctionGridAdapter adapter : functionAdapters){
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Returns true only if the panel was open and has now been closed, so a caller can tell
     * whether anything changed. The button icons are left as they are.
     */
    public boolean hideFacePanel()
    {
    	if (facePanel.getVisibility() == View.VISIBLE)
    	{
    		facePanel.setVisibility(View.GONE);
    		return true;
    	}
    	return false;
    }
    
	@Override
	public void onClick(View v) {
		ChatSession currSession = ChatManager.getInstance().getCurrentSession();
		if(currSession == null) return;
		
		// A receiveCount of -1 shows a notice dialog and consumes the tap, whatever view was
		// clicked.
		if(currSession.receiveCount == -1){
			ConfirmDialog dialog = new ConfirmDialog(context, R.style.XNDialog, context.getResources().getString(R.string.xn_contact_provider), confirmText, cancelText, null);
			dialog.show();
			return;
		}
		
		if(!currSession.isTransferred) return;
		
		sendPending = false;
		// The face tap rebuilds the emoji pages, the dots and the pager adapter every time, which
		// replaces any function pages shown before.
		if (v.getId() == R.id.btn_face) {
			buildFacePages();
			buildDots();
			bindFacePager();
			
			// panelMode 0 means the panel last held emoji. If inputMode is also 1 and the panel is
			// open, the tap goes back to the keyboard; in every other case the keyboard is hidden
			// and the panel opens.
			if(panelMode==0){
				if(inputMode==1){				
					if(facePanel.getVisibility() == View.VISIBLE){
						faceButton.setBackgroundResource(R.drawable.emo);
						recordButton.setVisibility(View.INVISIBLE);
						inputEditText.setVisibility(View.VISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						
						inputEditText.requestFocus();
						inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,InputMethodManager.HIDE_NOT_ALWAYS);
						facePanel.setVisibility(View.GONE);
					}else{
						inputMode = 1;
						inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						faceButton.setBackgroundResource(R.drawable.key1);
						recordButton.setVisibility(View.INVISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						inputEditText.setVisibility(View.VISIBLE);
						// The panel is made visible 100 ms after the request to hide the keyboard,
						// not in the same step.
						facePanel.postDelayed(new Runnable() {
				            @Override
				            public void run() {
								facePanel.setVisibility(View.VISIBLE);
				            }
				        }, 100);
					}				
				}else{
					inputMode = 1;
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					faceButton.setBackgroundResource(R.drawable.key1);
					recordButton.setVisibility(View.INVISIBLE);
					voiceButton.setBackgroundResource(R.drawable.btnvoice1);
					inputEditText.setVisibility(View.VISIBLE);
					facePanel.postDelayed(new Runnable() {
			            @Override
			            public void run() {
							facePanel.setVisibility(View.VISIBLE);
			            }
			        }, 100);
				}
			}else{
				panelMode = 0;
				inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				faceButton.setBackgroundResource(R.drawable.key1);
				recordButton.setVisibility(View.INVISIBLE);
				inputEditText.setVisibility(View.VISIBLE);
				facePanel.postDelayed(new Runnable() {
		            @Override
		            public void run() {
						facePanel.setVisibility(View.VISIBLE);
		            }
		        }, 100);
			}
			
		}else if(v.getId() == R.id.et_sendmessage){
			if(facePanel.getVisibility() == View.VISIBLE){
				facePanel.setVisibility(View.GONE);
			}
			faceButton.setBackgroundResource(R.drawable.emo);
			recordButton.setVisibility(View.INVISIBLE);
			inputEditText.setVisibility(View.VISIBLE);
			voiceButton.setBackgroundResource(R.drawable.btnvoice1);
			return;
		}else if(v.getId() == R.id.btn_plus){
			buildFunctionPages();
			buildDots();
			bindFunctionPager();
			
			faceButton.setBackgroundResource(R.drawable.emo);
			if(inputMode==0){
				// With inputMode 0 and panelMode 1, repeated plus taps toggle between an open
				// function panel and the keyboard.
				if(panelMode==1){
					if(facePanel.getVisibility() == View.GONE){
						panelMode = 1;
						recordButton.setVisibility(View.INVISIBLE);
						inputEditText.setVisibility(View.VISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						
						inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);						
						facePanel.postDelayed(new Runnable() {
				            @Override
				            public void run() {
								facePanel.setVisibility(View.VISIBLE);
				            }
				        }, 100);				
					}else{
						recordButton.setVisibility(View.INVISIBLE);
						inputEditText.setVisibility(View.VISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						
						inputEditText.requestFocus();
						inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,InputMethodManager.HIDE_NOT_ALWAYS);
						facePanel.setVisibility(View.GONE);
					}				
				}else{
					panelMode = 1;
					recordButton.setVisibility(View.INVISIBLE);
					inputEditText.setVisibility(View.VISIBLE);
					voiceButton.setBackgroundResource(R.drawable.btnvoice1);
					
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					
					facePanel.postDelayed(new Runnable() {
			            @Override
			            public void run() {
							facePanel.setVisibility(View.VISIBLE);
			            }
			        }, 100);
				}
			}else{
				inputMode =0;
				inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				recordButton.setVisibility(View.INVISIBLE);
				inputEditText.setVisibility(View.VISIBLE);
				voiceButton.setBackgroundResource(R.drawable.btnvoice1);
				
				facePanel.postDelayed(new Runnable() {
		            @Override
		            public void run() {
						facePanel.setVisibility(View.VISIBLE);
		            }
		        }, 100);
			}			
		}else if(v.getId() == R.id.btn_voice){
			// voiceMode 0 changes to recording: the record button is shown, and the text box,
			// keyboard and panel are hidden. voiceMode 1 brings the text box back and asks for the
			// keyboard.
			if(voiceMode==0){
	          	recordButton.setVisibility(View.VISIBLE);
	           	inputEditText.setVisibility(View.GONE);
	           	voiceButton.setBackgroundResource(R.drawable.key1);
	           	faceButton.setBackgroundResource(R.drawable.emo);
	          	inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	          	facePanel.setVisibility(View.GONE);
		       	voiceMode = 1;
		    }else if(voiceMode==1){
		       	recordButton.setVisibility(View.INVISIBLE);
		       	inputEditText.setVisibility(View.VISIBLE);
		       	inputEditText.requestFocus();
		      	inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,InputMethodManager.HIDE_NOT_ALWAYS);
		       	voiceButton.setBackgroundResource(R.drawable.btnvoice1);
		       	faceButton.setBackgroundResource(R.drawable.emo);
		       	voiceMode = 0;
		    }
		}else if(v.getId() == R.id.btn_send){
			if(facePanel.getVisibility() == View.GONE){
				sendPending = true;
			}
			plusButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.INVISIBLE);
			String sendingText = inputEditText.getText().toString();
			// The trimmed text is only used for the emptiness check; the text is sent untrimmed.
			// For example, "  hi " is sent as is, while "   " shows the error toast.
			if(sendingText.trim().length() !=0){
				ChatListener chatListener = new ChatListener();
				
				chatListener.text = sendingText;
				// Every message goes out with the same fixed style: size 12, color "0x000000", and
				// no bold, italic or underline.
				chatListener.fontSize = 12;
				chatListener.color = "0x000000";
				chatListener.bold = false;
				chatListener.italic = false;
				chatListener.underline = false;
				
				// The message is sent to whatever session is current at the moment of the tap.
				MessageSender.getInstance().sendMessage(ChatManager.getInstance().getCurrentSessionId(), chatListener);
				
			}else{
				Toast.makeText(context, context.getResources().getString(R.string.xn_toast_errorinput), Toast.LENGTH_SHORT).show();
			}
			// Clearing the box runs textWatcher again with empty text, which hides the send button
			// and shows the plus button.
			inputEditText.setText("");
		}
	}
	
	/**
	 * Keeps the text at 400 characters or fewer and shows either the send or the plus button
	 * depending on whether the text is empty. onTextChanged stores the new text before
	 * afterTextChanged reads it.
	 */
	TextWatcher textWatcher = new TextWatcher() {
        private CharSequence tempStr;
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			this.tempStr = s;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Pasting text that makes 405 characters shows the toast and keeps the first 400. A
			// caret at 405 is moved to 400, and a caret at 10 stays at 10. The setText call runs
			// the watcher again with 400 characters, which does not pass this check, so the loop
			// stops.
			if (this.tempStr.length() > 400) {
				Toast.makeText(FaceRelativeLayout.this.getContext(), FaceRelativeLayout.this.context.getResources().getString(R.string.xn_inputtext_size), Toast.LENGTH_SHORT).show();
                 
                 int selEndIndex = Selection.getSelectionEnd(editable);
                 String str = editable.toString();
                 String newStr = str.substring(0, 400);
                 inputEditText.setText(newStr);
                 // Read again because setText replaced the contents; the old editable no longer
                 // reflects the field.
                 editable = inputEditText.getText();
                   
                        //新字符串的长度  
                  int newLen = editable.length();  
                  //旧光标位置超过字符串长度  
                  if (selEndIndex > newLen)  
                  {  
                      selEndIndex = editable.length();  
                  }  
                  //设置新光标所在的位置  
                  Selection.setSelection(editable, selEndIndex);  				
			}
			if (editable.length() != 0) {
				sendButton.setVisibility(View.VISIBLE);
				plusButton.setVisibility(View.INVISIBLE);
			} else {
				sendButton.setVisibility(View.INVISIBLE);
				plusButton.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * draftState 1 restores the text, with face codes turned back into image spans by FaceManager,
	 * and shows the send button. draftState 2 restores voice mode. draftState 0 changes nothing.
	 */
	public void restoreDraft()
	{
		if (ChatManager.getInstance() == null) return;
		if (ChatManager.getInstance().getCurrentSession() == null) return;
		
		int status = ChatManager.getInstance().getCurrentSession().draftState;
		if (status == 1)
		{
			String text = ChatManager.getInstance().getCurrentSession().draftText;
			// Blank draft text returns early and leaves the plus button showing.
			if(text == null || text.trim().length() == 0) return;
			
			SpannableString ss = FaceManager.getInstance().parseFaceText(context, text);
			inputEditText.setText(ss);
			plusButton.setVisibility(View.INVISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}
		
		if (status == 2)
		{
			voiceMode = 1;
			recordButton.setVisibility(View.VISIBLE);
			inputEditText.setVisibility(View.GONE);
           	voiceButton.setBackgroundResource(R.drawable.key1);
           	if (inputMethodManager != null)
           		inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
          	facePanel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike restoreDraft, this does not check for a current session, so call it only while one
	 * exists. The text is stored in both branches.
	 */
	public void saveDraft()
	{
		// The send button is visible exactly when the text is non-empty, as set by textWatcher, so
		// state 1 means there is text to restore.
		if (sendButton.getVisibility() == View.VISIBLE)
		{
			ChatManager.getInstance().getCurrentSession().draftState = 1;
			ChatManager.getInstance().getCurrentSession().draftText = inputEditText.getText().toString();
		}
		else
		{
			ChatManager.getInstance().getCurrentSession().draftState = 0;
			ChatManager.getInstance().getCurrentSession().draftText = inputEditText.getText().toString();
		}
		// Voice mode overrides the text state with 2. The text stays stored, but restoreDraft does
		// not put it back in that state.
		if (voiceMode == 1)
		{
			ChatManager.getInstance().getCurrentSession().draftState = 2;
		}
	}
	
	/**
	 * 200 sizes the function panel: 8 cells (two rows of 4) get 230dp and 3 cells get 126dp, while
	 * exactly 4 cells keep the current height. 100 sets 138dp for the emoji panel. Any other value
	 * changes nothing.
	 */
	public void setPanelHeight(int height){
		ViewGroup.LayoutParams layoutParams = facePanel.getLayoutParams();
		if(height == 200){
			if(gridSize > 4){
				layoutParams.height = ChatUtils.dpToPx(context, 230);
				facePanel.setLayoutParams(layoutParams);
			}
			if(gridSize < 4){
				layoutParams.height = ChatUtils.dpToPx(context, 126);
				facePanel.setLayoutParams(layoutParams);
			}
		}
		if(height == 100) {
			layoutParams.height = ChatUtils.dpToPx(context, 138);
			facePanel.setLayoutParams(layoutParams);
		}
	}
		
	/**
	 * Builds one seven-column emoji grid per face group, placed between two blank pages. Its
	 * adapters go into faceAdapters, in the same order that onItemClick indexes with currentPage.
	 */
	public void buildFacePages(){
		setPanelHeight(100);
		pageViews = new ArrayList<View>();
		View nullView1 = new View(context);//空白页
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		 
		faceAdapters = new ArrayList<FaceGridAdapter>();
		for (int i = 0; i < faceGroups.size(); i++) {// 1个GridView
            GridView view = new GridView(context);
            FaceGridAdapter adapter = new FaceGridAdapter(context, faceGroups.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
			// The emoji grids report taps to this view's onItemClick.
			view.setOnItemClickListener(this);
			view.requestFocus();
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(2);
			view.setVerticalSpacing(12);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(0, 14, 10, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}
		View nullView2 = new View(context);//空白页
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}
	
	/**
	 * Rebuilds one 8-pixel dot per page. The dots for the two blank pages are hidden, so the
	 * visible dots match the real pages.
	 */
	public void buildDots(){
		dotViews = new ArrayList<ImageView>();
		dotsContainer.removeAllViews();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			
			params.leftMargin = 10;
			params.rightMargin = 10;			
			params.width = 8;
			params.height = 8;
			
			dotsContainer.addView(imageView, params);// 把图片添加到图片容器中
			if(i == 0 || i == pageViews.size()-1){
				imageView.setVisibility(View.GONE);
			}
			dotViews.add(imageView);
		}
	}
	
	/**
	 * Starts on position 1, the first real page. Landing on a blank end page moves the pager one
	 * step back inward. For example, with 3 groups there are 5 pages, and selecting position 4
	 * moves to 3.
	 */
	private void bindFacePager()
    {
        viewPager.setAdapter(new FacePagerAdapter(pageViews));
        viewPager.setCurrentItem(1);
        currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;
                if (position == dotViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);
                    } else {
                        viewPager.setCurrentItem(position - 1);
                    }
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	 
            }
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
        });
    }
	
    /**
     * Works the same way as bindFacePager with a PlainPagerAdapter. With one function page,
     * position 1 is the only real page, and swiping to either blank page moves back to it.
     */
    private void bindFunctionPager()
    {
        viewPager.setAdapter(new PlainPagerAdapter(pageViews));
        viewPager.setCurrentItem(1);
        currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;
                if (position == dotViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);
                    } else {
                        viewPager.setCurrentItem(position - 1);
                    }
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {            	 
            }
			@Override
			public void onPageScrollStateChanged(int state) {			
			}
        });
    }
	
	/**
	 * Sets the function panel height from gridSize, then builds one grid per entry of itemPages
	 * between two blank pages.
	 */
	public void buildFunctionPages(){
		setPanelHeight(200);
		pageViews = new ArrayList<View>();
		View nullView1 = new View(context);//空白页
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		 
		functionAdapters = new ArrayList<FunctionGridAdapter>();
		for (int i = 0; i < itemPages.size(); i++) {
			GridView view = new GridView(context);
            FunctionGridAdapter adapter = new FunctionGridAdapter(context, itemPages.get(i));
            view.setAdapter(adapter);
            // functionClickListener is read each time the grid is rebuilt, so it must be assigned
            // before the plus tap that should use it.
            view.setOnItemClickListener(functionClickListener);
            view.requestFocus();
            functionAdapters.add(adapter);
			view.setNumColumns(columnCount);
			view.setHorizontalSpacing(0);
			view.setVerticalSpacing(0);
			view.setBackgroundColor(Color.rgb(220, 220, 220));
			view.setCacheColorHint(0);
			view.setPadding(1, 0, 1, 1);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.TOP);
			pageViews.add(view);
		}
		View nullView2 = new View(context);//空白页
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}
	
    /**
     * inputMode is set to 1 when the face button opens the emoji panel, and to 0 on the
     * plus-button paths. onClick reads both values to decide whether a tap opens the panel or
     * toggles it.
     */
    int panelMode = 0; //面版模式 0表情,1功能
    int inputMode = 0;
    private int voiceMode = 0;//0为文本输入，1为录音输入
    
	private Context context;
	
	/**
	 * Fires only for the emoji grids and looks up the tapped item in the adapter of the current
	 * page. The delete icon removes text before the caret, and only when the caret is past
	 * position 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		FaceItem item = (FaceItem)faceAdapters.get(currentPage).getItem(position);
		if(item.getImageResId()==R.drawable.face_del_icon){
			int selection = inputEditText.getSelectionStart();
			String text = inputEditText.getText().toString().trim();
			if (selection > 0) {
				if (selection >= 2 && selection - 2 <= text.length()) {
					String text2 = text.substring(selection - 2);
					if ("]".equals(text2)) {
						int start = text.lastIndexOf("[");
						int end = selection;
						inputEditText.getText().delete(start, end);
						return;
					}
				}
				inputEditText.getText().delete(selection - 1,selection);
			}
		}
		// An item with text is appended as an image span plus a space at the end of the text, not
		// at the caret.
		if(!TextUtils.isEmpty(item.getText())){
			SpannableString ss = FaceManager.getInstance().createFaceSpan(getContext(), item.getImageResId(), item.getText());
			inputEditText.append(ss);
			inputEditText.append(" ");
		}
	}
}
