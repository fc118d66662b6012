/*
 * Hosts the Unity player view and bridges it to Android, sending every result to Unity as a string
 * through UnitySendMessage on the MainCamera object. In-app billing runs through IabHelper.
 * InAppInit_U must run first to create mHelper; its setup then consumes any items still owned.
 * InAppBuyItem_U starts a purchase whose result returns through onActivityResult and is then
 * consumed. Each consumption is reported as JSON by SendConsumeResult. Gyroscope and accelerometer
 * listeners are registered in onResume and removed in onPause, and their readings are scaled to
 * integers and forwarded as underscore-separated strings. Dialog requests from OnQuit and
 * AlertMessage pass through Unity3DHandler, which calls finishMessage or alert.
 */
package com.drarivo.airship_hunter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class UnityActivity extends UnityPlayerActivity implements SensorEventListener {

    /**
     * Built in onCreate on the thread that runs onCreate, so the messages it handles run on that
     * same thread.
     */
    private Unity3DHandler m_pHandler = null;
    /**
     * Last forwarded sensor readings after scaling: accelerometer values times 40, gyroscope
     * values times 1000, each truncated to int.
     */
    int m_iAccelXValue, m_iAccelYValue, m_iAccelZValue;
    int m_iGyroX, m_iGyroY, m_iGyroZ;
    /**
     * Sensor-clock time in milliseconds of the last forwarded accelerometer event. It starts at 0,
     * so the first event always passes the 16 ms throttle.
     */
    private long m_ilastUpdate;
    private Sensor m_pGyroscope;
    private Sensor m_pAccSensor;

    private SensorManager m_pSensorManager;

    UnityPlayer m_pUnityPlayer;
    TouchEvent m_pTouchEvent;

    String szFlag = "0";

	Context _ctx = null;

	////////////////////////////////////// InApp구매 ///////////////////////////////////////////
	// The helper object
	private IabHelper mHelper;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult hands a result to mHelper only
	 * when this code comes back.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;

	//////////****** InApp충가필수 변수 *******************************//////////

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the billing interface so it is not used after the Play Store service has
			// dropped.
			mIInAppBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns the raw binder from the bound service into the IInAppBillingService interface.
			mIInAppBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * Runs after a successful setup: it consumes every owned "inapp" item, so a purchase left
	 * unconsumed earlier is reported again through mConsumeFinishedListener.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure()) {
				// On failure there is no purchase, so Unity receives JSON holding only the
				// response code.
				SendConsumeResult(null, result);
			} else {
				List<String> tokensToConsume = inventory.getAllOwnedSkus("inapp");

				// Each entry is a SKU used to look up its Purchase. One consumeAsync call is made
				// per owned SKU, and each one produces its own InAppConsumeResult message.
				for(String token : tokensToConsume) {
					Purchase purchase = inventory.getPurchase(token);
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		}
	};

	protected static final String LOG_TAG = "Billing:";
	private IInAppBillingService mIInAppBillingService;

	public void InAppInit_U(String strPublicKey, boolean bDebug)
	{
		// Replaces any earlier helper, so this call must come before InAppBuyItem_U.
		mHelper = new IabHelper(getApplicationContext(), strPublicKey);

		//
		//Set up the Market Billing Service.
		//

		if(bDebug == true)
		{
			mHelper.enableDebugLogging(true, "IAB");		//디버그 출력을 위해서. 개발시에만 쓴다.
		}

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				boolean bInit = result.isSuccess();

				if ( bInit == true )
				{
					// The inventory query depends on setup success; the message below does not.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}

				// Sent after every setup attempt, successful or failed, so "Success" here does not
				// mean billing is usable.
				UnityPlayer.UnitySendMessage("MainCamera", "InAppInitResult", "Success");					//플러그인의 메시지를 유니티로 포워딩 Class MainCamera
			}
		});
	}

	public void InAppBuyItem_U(String strItemId)
	{
		try
		{
			// The fixed developer payload attached to every purchase; verifyDeveloperPayload reads
			// it back.
			String payload = "Cash";

			// Reuses the InAppInitResult channel to echo the requested SKU to Unity before the
			// purchase flow starts.
			UnityPlayer.UnitySendMessage("MainCamera", "InAppInitResult", strItemId);
			// The outcome comes back later through onActivityResult and then
			// mPurchaseFinishedListener. A null mHelper, meaning init never ran, lands in the
			// catch below.
			mHelper.launchPurchaseFlow(this, strItemId, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
		catch (NullPointerException e)
		{
			// Reports the exception text on the same channel. A null data intent is then pushed
			// through onActivityResult as if the purchase screen had returned.
			UnityPlayer.UnitySendMessage("MainCamera", "InAppInitResult", "Billing  : NullPointerException " + e.getMessage());
			onActivityResult(RC_REQUEST, RESULT_OK, null);
		}
		catch (IllegalStateException e)
		{
			UnityPlayer.UnitySendMessage("MainCamera", "InAppInitResult", "Billing  : IllegalStateException " + e.getMessage());
			onActivityResult(RC_REQUEST, RESULT_OK, null);
		}
	}

    protected void SendConsumeResult(Purchase purchase, IabResult result)
    {
        // Builds a JSON object such as
        // {"Result":0,"OrderId":...,"Sku":...,"purchaseData":...,"signature":...}. The four
        // purchase keys are present only when purchase is non-null.
        JSONObject jsonObj = new JSONObject();

        try {
			jsonObj.put("Result", result.getResponse());

			if(purchase != null) {
				jsonObj.put("OrderId", purchase.getOrderId());
				jsonObj.put("Sku", purchase.getSku());
				jsonObj.put("purchaseData", purchase.getOriginalJson());
				jsonObj.put("signature", purchase.getSignature());
			}
		} catch (JSONException e) {
			// If a put fails, the object built so far is still sent below.
			e.printStackTrace();
		}

		UnityPlayer.UnitySendMessage("MainCamera", "InAppConsumeResult", jsonObj.toString() );
    }

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// A non-null purchase is treated as success and consumed right away, so items can be
			// bought again. With no purchase, only the numeric response code reaches Unity.
			if (purchase != null )
			{
				verifyDeveloperPayload(purchase);
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else
			{
				UnityPlayer.UnitySendMessage("MainCamera", "InAppBuyItemResult", String.valueOf(result.getResponse()) );
				// handle error
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Both a successful and a failed consumption are forwarded unchanged to Unity.
			Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			SendConsumeResult(purchase, result);
		}
	};

	/**
	 * Reads the payload and returns true in every case.
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {
		purchase.getDeveloperPayload();

		//서버 검증을 이곳에 삽입하자.

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UnityPlayer.UnitySendMessage("MainCamera", "InAppBuyItemResult", " + requestCode + " + resultCode + "+" + data);		//하위 플러그인 메시지 보내는걸 구분해야하기에.One more

		// Pass on the activity result to the helper for handling
		if (requestCode == RC_REQUEST) {
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			}

			else {
				Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


    // Use this for initialization
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the handler exists before the Unity player starts.
        m_pHandler = new Unity3DHandler(this);
        super.onCreate(savedInstanceState);

        m_pTouchEvent = new TouchEvent(this);

        View rootView = findViewById(android.R.id.content);
        // Searches the content view tree for the player. The touch listener set next requires that
        // a UnityPlayer is found here.
        m_pUnityPlayer = findUnityPlayerView(rootView);

        m_pUnityPlayer.setOnTouchListener(m_pTouchEvent);

        m_pSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        m_pGyroscope = m_pSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // getDefaultSensor returns null on devices without that sensor type. These fields are only
        // used when registering listeners in onResume.
        m_pAccSensor = m_pSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        //이함수를안부르면 재생성되도 다시 바인드할수 없다. 시작시부름 띄워야함
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Bind only to the Play Store billing service
        billingIntent.setPackage("com.android.vending");
        // Restricting the intent to the Play Store package keeps the binding to that one service.
        // The connection result arrives asynchronously in mServiceConnection.
        bindService(billingIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Depth-first search that returns the first UnityPlayer in pre-order: the view itself, then
     * each child subtree in index order. It returns null when none is found.
     */
    private UnityPlayer findUnityPlayerView(View view) {
        UnityPlayer foundView;

        if (view instanceof UnityPlayer) {
            foundView = (UnityPlayer) view;

        }else
        {
            // View is not a UnityPlayer, but is a ViewGroup
            if( view instanceof ViewGroup) {
                ViewGroup  viewGroup = (ViewGroup) view;

                // Recursively search for UnityPlayer in ViewGroup's children
                for (int i = 0; i < viewGroup.getChildCount(); i++) {

                    foundView = findUnityPlayerView( viewGroup.getChildAt(i) );

                    // UnityPlayer found
                    if (foundView != null)
                    {
                        return foundView;
                    }
                }
            }

            foundView = null;
        }

        return foundView;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        String szStr;

        // Gyroscope readings are in rad/s and are not throttled. For example, 0.0123, -0.004, 0
        // become "GYRO_12_-4_0".
        if ( event.sensor.getType() == Sensor.TYPE_GYROSCOPE )
        {
            m_iGyroX = (int)(event.values[0] * 1000);
            m_iGyroY = (int)(event.values[1] * 1000);
            m_iGyroZ = (int)(event.values[2] * 1000);

            szStr = "GYRO_" + m_iGyroX + "_" + m_iGyroY + "_" + m_iGyroZ;

            UnityPlayer.UnitySendMessage("MainCamera", "OnGyroEvent", szStr);
        }

        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
        {
            // Event timestamps are nanoseconds, so dividing by 1,000,000 gives milliseconds. The
            // 16 ms gap limits accelerometer messages to about 60 per second.
            long actualTime = event.timestamp / 1000000;
            if (actualTime - m_ilastUpdate >= 16)
            {
                m_ilastUpdate = actualTime;

                // Readings in m/s² times 40. For example, 9.81 becomes 392, so a device lying flat
                // sends about "ACCEL_0_0_392".
                m_iAccelXValue = (int)(event.values[0] * 40);
                m_iAccelYValue = (int)(event.values[1] * 40);
                m_iAccelZValue = (int)(event.values[2] * 40);

                szStr = "ACCEL_" + m_iAccelXValue + "_" + m_iAccelYValue + "_" + m_iAccelZValue;

                UnityPlayer.UnitySendMessage("MainCamera", "OnAccelEvent", szStr);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

		// The guard covers the case where InAppInit_U never ran. Nulling mHelper afterwards stops
		// a disposed helper from being reused.
		if (mHelper != null)
		{
			mHelper.dispose();	//인앱관련
		}

		mHelper = null;
    }

    @Override
    protected void onPause() {
        // Unity is told before the base class pauses the player.
        UnityPlayer.UnitySendMessage("MainCamera", "OnPause", "Pause");
        super.onPause();
        // Removes both sensor registrations made in onResume, so no readings arrive while paused.
        m_pSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        UnityPlayer.UnitySendMessage("MainCamera", "OnResume", "Resume");
        super.onResume();
        // Registered on every resume to balance the unregister in onPause.
        m_pSensorManager.registerListener(this, m_pGyroscope, SensorManager.SENSOR_DELAY_GAME);
        m_pSensorManager.registerListener(this, m_pAccSensor, SensorManager.SENSOR_DELAY_GAME);

        // resume
		if ( m_pUnityPlayer == null)
		{
	        View rootView = findViewById(android.R.id.content);
	        m_pUnityPlayer = findUnityPlayerView(rootView);

	        if (mUnityPlayer != null)
	        {
                ViewGroup  unityPlayerParentView = (ViewGroup) m_pUnityPlayer.getParent();

                //register our view
                View mainHomeView  = getLayoutInflater().inflate(R.raw.gtm_analytics, null);

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                unityPlayerParentView.addView(mainHomeView,layoutParams);
	        }
		}
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the activity directly; it opens the Ok/Cancel dialog, and
        // Unity decides what to do from the reply.
        finishMessage( "Exit?");
    }


    public void OnQuitMsg(String strMsg)    //끈다. 메시지 추가
    {
        // Before the dialog appears, Unity receives "FinishResult" on its OnResume channel.
        UnityPlayer.UnitySendMessage("MainCamera", "OnResume", "FinishResult");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it. Only Yes, which tells Unity
        // and then finishes the activity, or No can close it.
        builder.setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage("MainCamera", "OnFinish", "Fisnish");
                        UnityActivity.this.finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void OnQuit(String message)
    {
        // Queues the request for Unity3DHandler (code 0 leads to finishMessage), so the dialog is
        // built on the handler's thread rather than the caller's. arg1 and arg2 are not read by
        // the handler.
        Message msg = m_pHandler.obtainMessage(); // 새로운 메시지 구조체를 얻어옴
        msg.what = 0;                            // 메시지 구분을 위한 코드
        msg.arg1 = 0x457;                        // int형 인자값
        msg.arg2 = 2222;                        // int형 인자값2
        msg.obj = message;                        // 오브젝트 인자값
        m_pHandler.sendMessage(msg);            // 핸들러로 메시지를 전송
    }

    public void AlertMessage(String message)
    {
        Message msg = m_pHandler.obtainMessage(); // 새로운 메시지 구조체를 얻어옴
        // Code 1 makes Unity3DHandler show this text through alert.
        msg.what = 1;                            // 메시지 구분을 위한 코드
        msg.arg1 = 0x457;                        // int형 인자값
        msg.arg2 = 2222;                        // int형 인자값2
        msg.obj = message;                        // 오브젝트 인자값
        m_pHandler.sendMessage(msg);            // 핸들러로 메시지를 전송
    }

    public void finishMessage(String message)
    {
        // Ok only notifies Unity through OnFinish and does not finish the activity itself. The
        // dialog stays cancelable by default, so dismissing it with back or an outside tap sends
        // neither message.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UnityPlayer.UnitySendMessage("MainCamera", "OnFinish", "Fisnish");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //유니티 적용
                        UnityPlayer.UnitySendMessage("MainCamera", "OnBackKeyPressCancel", "Cancel");
                    }
                })
                .show();
    }
    /**
     * The argument is not read. The method replies with three messages: the locale's three-letter
     * country code, the device model, and the Settings.Secure.ANDROID_ID value.
     */
    public void initActivity(String messageFromUnity)
    {
        //유니티 적용
        UnityPlayer.UnitySendMessage("MainCamera", "SetCountryCode", getResources().getConfiguration().locale.getISO3Country());

        UnityPlayer.UnitySendMessage("MainCamera", "SetDeviceModel", Build.MODEL);

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        UnityPlayer.UnitySendMessage("MainCamera", "SetDeviceID", androidId);
    }

    public void alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);		//출력할 알람 메시지
        // A null listener means the OK button only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        //다이얼로그 보이기
        bld.create().show();
    }

    public void OnTouch(int iType, int iIndex, int iPosX, int iPosY)
    {
        // Packs the four values into one string; for example, OnTouch(0, 1, 120, 340) sends
        // "TouchEvent_0_1_120_340".
        String Msg = "TouchEvent_" + iType + "_" + iIndex + "_" + iPosX + "_" + iPosY;
        UnityPlayer.UnitySendMessage("MainCamera", "OnAndroidTouchEvent", Msg);
    }
}
