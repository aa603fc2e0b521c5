/*
 * A registration form for an account id (email or phone number), a password and a picture
 * verification code, built as a Page. Opening the page fetches the verification image through the
 * HC_Action singleton, with this page as the callback. The register button checks the fields
 * locally and then sends the registration request. Results arrive in onComplete, which branches on
 * the apiValue: it shows the image, chains a follow-up call, reports an error, or hands the id to
 * PageProccesFinish. One CircleProgressDialog is shared across requests, and the id and password
 * entered at click time are kept in fields for the later callbacks.
 */
package com.lenovo.homecloudpad.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lenovo.homecloudpad.AutoTextViewAdapter;
import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.BookInfo;
import com.lenovo.homecloudpad.utils.CommonUtil;
import com.pv.util.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * The page is itself the click, focus, text and network listener, so every child view and every
 * HC_Action call reports back to this one instance. The TextWatcher methods do nothing.
 */
public class LenovoIdRegisterPage extends Page 
implements View.OnClickListener, HC_Action.AsyCallBackListener ,View.OnFocusChangeListener, TextWatcher{

	private EmailView mLenovoIdView;
	private EditText mPasswordView;
	private TextView mPasswordPromp;
	private Button mRegisterButton;
	private ToggleButton mShowPassword;
	private PopupWindow mPopupWindow;
	
	private EditText mVerification;
	private ImageView mVerificationImg;
	private TextView mRefresh;
	private ProgressBar mVerificationProgressBar;
	/**
	 * The verification text typed at the moment register was pressed; it is passed to
	 * lenovoRegister and not read again.
	 */
	private String mVerificationStr;
	
	/**
	 * Captured on the register click and read again by onComplete, both for lenovoSet and for the
	 * finish callback, so it must hold the same value until the request chain ends.
	 */
	private String lenovoIdInfo;
	private String password;
	
	/**
	 * Only the image request started in onResume is stored here. Refresh clicks and the wrong-code
	 * reload start requests that are not stored, so onStop cannot cancel those.
	 */
	private HttpAsyncTask mTask;	
	/**
	 * Created lazily in onPreExecute, and only when no dialog is showing, so a chained request
	 * reuses the dialog that is already on screen.
	 */
	private CircleProgressDialog mDialog;
	
	private TextView mLenovoIdPromp;
	
	private RelativeLayout mRegisterArea;
	private CheckBox mAgreeBox;
	private TextView mUsingExistingId;
	private TextView mTermsOfService;
	private Dialog mTermsDialog;	
	private RelativeLayout mPasswordLayout;
	private RelativeLayout mLenovoIdLayout;	
	/**
	 * Computed once when the popup is first built and reused on every later show; it is negative
	 * so that the popup sits above the password row.
	 */
	private int yOff = 0;
	
	/**
	 * One third of the screen width, for example 1280 / 3 = 426. The id drop-down, the register
	 * button, the popup and the popup text layout all use this width.
	 */
	private int mDropDownWindowWidth;	
	private AutoTextViewAdapter mAdapter;

	private PageProccesFinish mPageProccesFinish;
	private LenovoIdPage.FlipListener mFlipListener;
	/**
	 * Message 0 closes the password popup; the handler holds the page only weakly.
	 */
	private Handler mHandler = new ProcessHandler(LenovoIdRegisterPage.this);
	
	/**
	 * initView runs inside the constructor, so every view field is set before setEmail or any
	 * callback can use it.
	 */
	public LenovoIdRegisterPage(Context context,PageProccesFinish pageProccesFinish,LenovoIdPage.FlipListener flipListener) {
		super(context);
		mPageProccesFinish = pageProccesFinish;
		mFlipListener = flipListener;
		initView();
	}
	
	public void setEmail(String email){
		if (null != email){
			lenovoIdInfo = email;
			mLenovoIdView.setText(lenovoIdInfo);
			mLenovoIdView.setSelection(lenovoIdInfo.length());
		}
	}

	/**
	 * The layout must be inflated into this view before the findViewById calls, or every lookup
	 * returns null.
	 */
	@Override
	protected void initView() {
		super.initView();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.lenovo_id_register_page, this);

		mLenovoIdLayout = (RelativeLayout)findViewById(R.id.lenovo_id_layout);
		mPasswordLayout = (RelativeLayout)findViewById(R.id.lenovo_password_layout);
		mLenovoIdView = (EmailView)findViewById(R.id.lenovo_id_input);
		mPasswordView = (EditText)findViewById(R.id.lenovo_password_input);
		mPasswordPromp = (TextView)findViewById(R.id.lenovo_password_prompt);
		mRegisterButton = (Button)findViewById(R.id.register_button);
		mRegisterButton.setOnClickListener(this);
		mShowPassword = (ToggleButton)findViewById(R.id.show_password);
		mShowPassword.setOnClickListener(this);
		
		mVerification = (EditText)findViewById(R.id.verification_edit);
		mVerificationImg = (ImageView)findViewById(R.id.verification_img);
		mVerificationImg.setOnClickListener(this);
		mVerificationProgressBar = (ProgressBar)findViewById(R.id.verification_progress);
		mRefresh = (TextView)findViewById(R.id.refresh);
		mRefresh.setOnClickListener(this);
		mPasswordView.setOnFocusChangeListener(this);
		mPasswordView.addTextChangedListener(this);
		mRegisterArea = (RelativeLayout)findViewById(R.id.other_area);
		mAgreeBox = (CheckBox)findViewById(R.id.agree);
		mUsingExistingId = (TextView)findViewById(R.id.using_existing_id_login);
		mUsingExistingId.setOnClickListener(this);
		mTermsOfService = (TextView)findViewById(R.id.terms_of_service);
		mTermsOfService.setOnClickListener(this);
		
		mLenovoIdPromp = (TextView)findViewById(R.id.lenovo_id_prompt);
		
		// both prompt labels get the width of the password prompt text
		Resources res = getContext().getResources();
		// With a common_text_padding of 10 px this gives 14 px.
		float textPadding = res.getDimensionPixelSize(R.dimen.common_text_padding) + 4;
		float textWidth = mLenovoIdPromp.getPaint().measureText(getContext().getString(R.string.password_prompt));
		// The cast truncates the sum, so a measured width of 86.6 plus 14 gives 100.
		int promptWidth = ( int) (textWidth+textPadding);
		
		mLenovoIdPromp.getLayoutParams().width = promptWidth;
		mPasswordPromp.getLayoutParams().width = promptWidth;
		
		// The application object supplies the screen width.
		mDropDownWindowWidth = ((BeaconApplication)getContext().getApplicationContext()).getScreenWidth()/3;
		
		// The adapter is given the prompt width plus two paddings, for example 100 + 2 * 10 = 120.
		mAdapter = new AutoTextViewAdapter(getContext(),promptWidth + res.getDimensionPixelSize(R.dimen.common_text_padding) * 2 );

		mLenovoIdView.setAdapter(mAdapter);
		// A negative offset moves the drop-down left by the prompt width plus one padding (-110
		// with the numbers above).
		mLenovoIdView.setDropDownHorizontalOffset(-promptWidth - res.getDimensionPixelSize(R.dimen.common_text_padding));
		mLenovoIdView.setDropDownBackgroundResource(R.drawable.popup_bg_gray_dark);
		mLenovoIdView.setDropDownWidth(mDropDownWindowWidth);		

		mRegisterButton.getLayoutParams().width = mDropDownWindowWidth;

	}

	/**
	 * Exposes the "use existing id" text view to the owner of the page.
	 */
	public TextView getButton() {
		return mUsingExistingId;
	}

	@Override
	public void onClick(View v) {
		// The animation is loaded only in the register branch; every other case leaves it null.
		Animation shakeAnim = null;
		switch (v.getId()) {
		case R.id.show_password:
			// The input type is rebuilt from the toggle state. Setting it moves the caret, so the
			// next line puts the caret back at the end of the text.
			mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | (mShowPassword.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
			mPasswordView.setSelection(mPasswordView.getText().toString().length());
			break;
		case R.id.delete_password:
			mPasswordView.setText("");
			break;
		// The image and the refresh label both reload the code: they show the spinner, hide the
		// refresh label, show a placeholder and request a new image, whose result arrives in
		// onComplete under 68.
		case R.id.verification_img:
		case R.id.refresh:
			mVerificationProgressBar.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.GONE);
			mVerificationImg.setImageResource(R.drawable.verification_img_bg);
			HC_Action.getInstance().getVerificationImg(this);
			break;
		case R.id.using_existing_id_login:
			if (null != mFlipListener){
				// Passes fixed arguments to the flip listener; the click does nothing when no
				// listener was given.
				mFlipListener.flip(1, (float)0.0, (float)90.0);
			}
			break;
		case R.id.terms_of_service:
			showTerms();
			break;
		case R.id.register_button:
			// All three fields are read fresh on every click, and the id and password are stored
			// for the callbacks that follow.
			lenovoIdInfo = mLenovoIdView.getText().toString();
			password = mPasswordView.getText().toString();
			mVerificationStr = mVerification.getText().toString();
			shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake_x);
			// Each empty field shakes on its own, and the last requestFocus wins. For example,
			// with the id and the password both empty, both rows shake and focus ends on the
			// password.
			if(TextUtils.isEmpty(lenovoIdInfo)){
				mLenovoIdView.requestFocus();
				mLenovoIdLayout.startAnimation(shakeAnim);
				
			}
			if(TextUtils.isEmpty(password)){
				mPasswordView.requestFocus();
				mPasswordLayout.startAnimation(shakeAnim);				
			}
			if(TextUtils.isEmpty(mVerificationStr)){
				mVerification.requestFocus();
				mVerification.startAnimation(shakeAnim);				
			}			
			 // The checks run only when all three fields are filled. In order they test the terms
			 // box, the email or phone format, the password rule and a minimum length of 8. The
			 // first failure shows a toast and breaks out of the switch, so no request is sent.
			 // For example, a 7-character password that passes validateLenovoPassword is still
			 // stopped by the length test.
			 if(!TextUtils.isEmpty(lenovoIdInfo)&&
					!TextUtils.isEmpty(password)&&
					 !TextUtils.isEmpty(mVerificationStr)) {
								 				
				 if(!mAgreeBox.isChecked()) {
					 Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.please_select_terms_of_service), Toast.LENGTH_SHORT).show();
					 break;
				 }
				 if(!CommonUtil.checkEmail(lenovoIdInfo) && !CommonUtil.checkPhoneNumber(lenovoIdInfo)){
					 Toast.makeText(getContext().getApplicationContext(),R.string.odm_error_invalid_account, Toast.LENGTH_SHORT).show();
					 break;
				 }
				 if(!CommonUtil.validateLenovoPassword(password)){
					 Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.lenovo_password_check), Toast.LENGTH_SHORT).show();
					 break;
				
				 }
				 if(password.length()<8) {
					 Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.password_error_too_simple), Toast.LENGTH_SHORT).show();
					 break;
				}
						 	// The trailing arguments are fixed values, and this page is the
						 	// listener, so the outcome reaches onPreExecute and onComplete.
						 	HC_Action.getInstance().lenovoRegister(lenovoIdInfo,password,mVerificationStr,
								"n","","","","",this);
			 }
			
			break;
		// This is the button inside the terms dialog. Closing the dialog also ticks the agree box,
		// but only if the dialog is still showing.
		case R.id.dialog_button:
			if (null != mTermsDialog && mTermsDialog.isShowing()) {
				mTermsDialog.dismiss();
				mAgreeBox.setChecked(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new dialog on every call and replaces the stored reference. Its button routes back
	 * into onClick under dialog_button.
	 */
	private void showTerms(){
		mTermsDialog = new Dialog(getContext(),R.style.common_dialog_style);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.terms_of_service_dialog_view, null);
		mTermsDialog.setContentView(view);
		Button button = (Button)view.findViewById(R.id.dialog_button);
		button.setOnClickListener(this);
		mTermsDialog.show();
	}
	
	/**
	 * Every resume shows the placeholder and spinner and starts a fresh image request, keeping the
	 * task so that onStop can cancel it.
	 */
	@Override
	public void onResume() {
		mVerificationProgressBar.setVisibility(View.VISIBLE);
		mRefresh.setVisibility(View.GONE);
		mVerificationImg.setImageResource(R.drawable.verification_img_bg);
		mTask = HC_Action.getInstance().getVerificationImg(this);
		
	}

	/**
	 * The keyboard is hidden first, while the focused field can still be found. Only a task that
	 * is still running is cancelled; a finished one was already set to null in onComplete.
	 */
	@Override
	public void onStop() {
		hideSoftKeyboard();
		if(mTask!=null&&
			mTask.getStatus()==AsyncTask.Status.RUNNING){
			mTask.cancel(true);
		}
		super.onStop();
	}
	
	/**
	 * A cancelled request changes nothing on screen.
	 */
	@Override
	public void onCancelled(int apiValue) {
	}	

	/**
	 * Every other request shows the shared spinner, unless one is already showing.
	 */
	@Override
	public void onPreExecute(int apiValue) {
		// no progress dialog while loading the verification image
		if (68 == apiValue)
			return;
		if(mDialog==null ||
				(!mDialog.isShowing())){
			mDialog = CircleProgressDialog.show(getContext(), 
					getContext().getText(R.string.proccess_wait));
		}
	}
	/**
	 * Dispatches on apiValue. In branches 3 and 69, every path that ends the request dismisses the
	 * shared dialog; only the 69 "0000" path keeps it open for the chained call.
	 */
	@Override
	public void onComplete(int apiValue, int responseCode, String returnString) {
		switch (apiValue) {
		case 3:
			// A responseCode of -1 shows the network toast and dismisses the dialog, but execution
			// still falls through to the returnString checks below.
			if(responseCode==-1){
				Toast.makeText(getContext().getApplicationContext(), 
						getContext().getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
					mDialog.isShowing()){
					mDialog.dismiss();
				}
			}			
			// On "0000" the keyboard is hidden and the stored account id is handed to the
			// page-finish callback.
			if("0000".equals(returnString)){
				hideSoftKeyboard();
				if (null != mPageProccesFinish)
					mPageProccesFinish.onPageProccesFinish(lenovoIdInfo);
			}else if("9995".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						"9995",
						Toast.LENGTH_SHORT).show();
			}else if("9996".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_not_connect_internet,
						Toast.LENGTH_SHORT).show();
			}else if("9997".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_lenovoid_not_exist,
						Toast.LENGTH_SHORT).show();
			}else if("9998".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_password_error,
						Toast.LENGTH_SHORT).show();
			}else if("9999".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_access_deny,
						Toast.LENGTH_SHORT).show();
			}
			if(mDialog!=null &&
					mDialog.isShowing()){
				mDialog.dismiss();
			}				
			break;
		// Setting the task to null marks the image request as finished, so onStop will not try to
		// cancel it.
		case 68:
			mTask = null;
			if(mDialog!=null &&
					mDialog.isShowing()){
				mDialog.dismiss();
			}
			if(responseCode==-1){
				mVerificationProgressBar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.get_verification_fail,
						Toast.LENGTH_SHORT).show();
			}else{
				// the image comes Base64 encoded; error codes may come plain or encoded
				byte[] decode = Base64.decode(returnString, Base64.DEFAULT);
				// mString starts empty, so if the UTF-8 conversion throws, only the raw
				// returnString comparisons can match.
				String mString = "";
				try {
					mString = new String(decode,"UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Each error code is compared in both its decoded and its raw form. Any other
				// value is treated as image bytes.
				if("9996".equals(mString)||
						"9996".equals(returnString)){
					mVerificationProgressBar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					NotifyDialog notifyDialog = new NotifyDialog(getContext(), R.string.init_alert, R.string.lenovo_id_bind_network_error, R.string.i_see);
					// Exceptions from showing the dialog are printed and ignored; the refresh
					// label is already visible so the user can retry.
					try {
						notifyDialog.showDialog();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if("9997".equals(mString)||
						"9997".equals(returnString)){
					mVerificationProgressBar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(getContext().getApplicationContext(), 
							R.string.get_verification_fail,
							Toast.LENGTH_SHORT).show();
				}
				else if("9998".equals(mString)||
						"9998".equals(returnString)){
					mVerificationProgressBar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(getContext().getApplicationContext(), 
							R.string.get_verification_fail,
							Toast.LENGTH_SHORT).show();
				}
				else if("9999".equals(mString)||
						"9999".equals(returnString)){
					mVerificationProgressBar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(getContext().getApplicationContext(), 
							R.string.get_verification_fail,
							Toast.LENGTH_SHORT).show();
				}else{
					mVerificationProgressBar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.GONE);
					mVerificationImg.setImageBitmap(BitmapFactory.decodeByteArray(decode, 0, decode.length));
				}
			}
			break;
		case 69:
			// As in branch 3, a -1 response dismisses the dialog and then still goes through the
			// code checks.
			if(responseCode==-1){
				Toast.makeText(getContext().getApplicationContext(), 
						getContext().getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
					mDialog.isShowing()){
					mDialog.dismiss();
				}
			}			
			// "0000" keeps the dialog open and chains lenovoSet with the stored id and password.
			// The spinner stays up, and onPreExecute does not create a second one because the
			// first is still showing.
			if("0000".equals(returnString)){
				HC_Action.getInstance().lenovoSet(lenovoIdInfo,password,false,this);
			}else if("0100".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_lenovo_register_0100,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
					mDialog.isShowing()){
					mDialog.dismiss();
				}
			}else if("0103".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_lenovoid_not_exist,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0104".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_lenovoid_exist,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0105".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_lenovo_register_0105,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0107".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_lenovo_register_0107,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0111".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_lenovo_register_0111,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0120".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0120,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0121".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0121,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0123".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0123,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0135".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0135,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0135".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0135,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0150".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0150,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0161".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0161,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0162".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0162,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0170".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_password_error,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0180".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0180,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0190".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0190,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0404".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0404,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0530".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0530,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0532".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0532,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0540".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0540,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0542".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_lenovo_register_0542,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("0140".equals(returnString) ||
					"0160".equals(returnString))	{
				// wrong verification code: clear it and load a new image
				mVerification.setText("");
				mVerification.requestFocus();
				Toast.makeText(getContext().getApplicationContext(),
						R.string.odm_error_graphic_verification_code_fail,
						Toast.LENGTH_SHORT).show();
				// The reload mirrors the refresh click, except that the refresh label's visibility
				// is left as it was; the new image arrives through case 68, and its task is not
				// stored.
				mVerificationProgressBar.setVisibility(View.VISIBLE);
				mVerificationImg.setImageResource(R.drawable.verification_img_bg);
				HC_Action.getInstance().getVerificationImg(this);
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
				
			}else if("9995".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.file_list_timeout,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("9996".equals(returnString)){
				// The spinner is dismissed before a NotifyDialog is shown; no toast is used for
				// this code.
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
				NotifyDialog notifyDialog = new NotifyDialog(getContext(), R.string.init_alert, R.string.lenovo_id_bind_network_error, R.string.i_see);
				notifyDialog.showDialog();
			}else if("9998".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_action_format_not_correct,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else if("9999".equals(returnString)){
				Toast.makeText(getContext().getApplicationContext(), 
						R.string.odm_error_access_deny,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
						mDialog.dismiss();
					}
			}else{
				Toast.makeText(getContext().getApplicationContext(), 
						returnString,
						Toast.LENGTH_SHORT).show();
				if(mDialog!=null &&
						mDialog.isShowing()){
					mDialog.dismiss();
				}
			}	
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Hides the keyboard from whichever of the three fields has focus; if none of them is focused,
	 * nothing is hidden.
	 */
	private void hideSoftKeyboard(){
		InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(mLenovoIdView.isFocused()){
			inputManager.hideSoftInputFromWindow(mLenovoIdView.getWindowToken(),0);
		}
		if(mPasswordView.isFocused()){
			inputManager.hideSoftInputFromWindow(mPasswordView.getWindowToken(),0);
		}
		if(mVerification.isFocused()){
			inputManager.hideSoftInputFromWindow(mVerification.getWindowToken(),0);
		}
		
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the page alive.
	 * Once the page has been collected, messages are dropped.
	 */
	private static class ProcessHandler extends Handler {
		
	    private final WeakReference<LenovoIdRegisterPage> mSelfReference;
	 
	    public ProcessHandler(LenovoIdRegisterPage self) {
	    	mSelfReference = new WeakReference<LenovoIdRegisterPage>(self);
	    }
	 
	    @Override
	    public synchronized void handleMessage(Message msg) {
	    	if (null != mSelfReference.get()){	    		
	    		switch (msg.what) {
	    		case 0:
	    			mSelfReference.get().closePasswordPrompt();
	    			break;
	    		default:
	    			break;
	    		}
	    	}
	    }
	}

	/**
	 * Does nothing when the popup has not been built yet or is already hidden.
	 */
	public void closePasswordPrompt(){
		if (null != mPopupWindow && mPopupWindow.isShowing())	mPopupWindow.dismiss();
	}
	/**
	 * The popup and its offset are built on the first call only. Later calls just show the cached
	 * popup again at the cached yOff.
	 */
	private void showPasswordPrompt(){
		// h is the single-line edit height, used below to lift the popup above the password row.
		int h = getContext().getResources().getDimensionPixelSize(R.dimen.common_single_edit_height);
		if (null == mPopupWindow){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.password_prompt, null);
			
			TextView passwordPromptText = (TextView) v.findViewById(R.id.password_prompt_text);
			// The text width is the drop-down width minus two paddings minus the close-button
			// width, for example 426 - 20 - 40 = 366.
			BookInfo info = new BookInfo(passwordPromptText.getPaint(),
					(mDropDownWindowWidth - 2.0F*getContext().getResources().getDimension(R.dimen.common_text_padding) 
							- getContext().getResources().getDimension(R.dimen.password_prompt_close_width)), 300);
			info.setLineHeight(passwordPromptText.getLineHeight());
			info.setCssContent(".blockleft{ display:block }.blockcenter{ display:block;text-align:center }.inlineimg{ display:inline }.floatright{ float:right }.floatleft{ float:left }");
			info.buildInfo(getContext().getString(R.string.lenovo_password_prompt_info));
			// Only the first laid-out page of the prompt text is shown.
			passwordPromptText.setText(info.getPage(1).getContent());
			
			ImageButton close = (ImageButton)v.findViewById(R.id.password_prompt_close);
			close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (null != mPopupWindow && mPopupWindow.isShowing())	mPopupWindow.dismiss();
				}
			});
			
			// popup is placed above the password field
			int height = (int) (passwordPromptText.getLineHeight() * info.getLineCount() 
					+ getContext().getResources().getDimension(R.dimen.password_prompt_marginT) 
					+ getContext().getResources().getDimension(R.dimen.password_prompt_padding));
			// For example, with h = 48 and a height of 3 lines × 30 + 10 + 8 = 108, yOff is -156.
			// The popup therefore moves up from the anchor's bottom by the row height and then by
			// its own height.
			yOff = -(h + height);
			
			// Not focusable, so the password field keeps focus and keeps receiving typing while
			// the popup is up.
			mPopupWindow = new PopupWindow(v , mDropDownWindowWidth , height , false);
		}
		mPopupWindow.showAsDropDown(mPasswordLayout,0 , yOff);
		// Applies any pending layout changes to the popup after it is shown.
		mPopupWindow.update();
		
	}
	
	/**
	 * The three TextWatcher callbacks are empty, so typing in the password field does not change
	 * the popup.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Registered only on the password field: gaining focus shows the prompt popup, and losing
	 * focus dismisses it if it is showing.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			showPasswordPrompt();
		else
			if (null != mPopupWindow && mPopupWindow.isShowing())	mPopupWindow.dismiss();

	}

}
