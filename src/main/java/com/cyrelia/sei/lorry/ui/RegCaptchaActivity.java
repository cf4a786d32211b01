/*
 * Drives the captcha step of registration: it shows the phone number passed in as "key_user", runs
 * a 60-second countdown, and checks the typed code against the one stored in SpUtils under
 * "key_captcha". A Timer posts one message per second to a main-thread Handler, which redraws the
 * countdown and, at zero, stops the timer and shows the reacquire button. Reacquire runs
 * GetCatchaTask, whose reply goes to parseCaptcha, which either restarts the countdown and stores
 * the new code or closes the screen.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.util.SpUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegCaptchaActivity extends Activity implements View.OnClickListener{

    String phone;
    TextView phoneTV;
    /**
     * Reset to 60 by startTimer and decremented on the timer thread after each tick's message is
     * posted.
     */
    int second;//输验证码的倒计时
    TextView countDownTV;
    EditText captchaET;
    View reaquireBtn;
    String TAG = "TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_captcha);
        phone = getIntent().getStringExtra("key_user");
        findViewById(R.id.next).setOnClickListener(this);
        phoneTV = (TextView) findViewById(R.id.reg_phone);
        phoneTV.setText(phone);
        //这两个控件用来操作倒计时
        countDownTV = (TextView) findViewById(R.id.countdown);
        captchaET = (EditText) findViewById(R.id.reg_captcha);
        reaquireBtn = findViewById(R.id.reacquire);

        findViewById(R.id.back).setOnClickListener(this);
        reaquireBtn.setOnClickListener(this);

        //开始倒计时
        startTimer();
    }

    private void next() {
        String captcha = captchaET.getEditableText().toString();
        if(TextUtils.isEmpty(captcha)){
            Toast.makeText(this,"请输入验证码",Toast.LENGTH_LONG).show();
        }else{
            //停止倒计时
            stopTimer();
            countDownTV.setText("");
            countDownTV.setVisibility(View.GONE);
            reaquireBtn.setVisibility(View.VISIBLE);

            // A match forwards the phone number to RegPwdActivity; the empty-input check above
            // keeps an empty entry from matching the cleared stored code.
            if (captcha.equals(new SpUtils().getString(this,"key_captcha",""))){
                ///注册下一步
                Intent intent = new Intent(this,RegPwdActivity.class);
                intent.putExtra("key_user",phone);
                startActivity(intent);
            }else{
                showToast("验证码错误");
            }
        }
    }

    /**
     * Needs a boolean "flag" and a string "random"; a missing key throws JSONException, so only
     * the data-error toast shows. flag_pwd only chooses which failure message appears.
     */
    void parseCaptcha(String result,boolean flag_pwd){
        try {
            JSONObject jsonObject = new JSONObject(result);
            boolean flag = jsonObject.getBoolean("flag");
            String captcha = jsonObject.getString("random");
            if(flag){
                //开始倒计时
                startTimer();
                reaquireBtn.setVisibility(View.GONE);
                countDownTV.setVisibility(View.VISIBLE);
                //设置文本验证码返回到本地
                new SpUtils().setString(RegCaptchaActivity.this,"key_captcha",captcha);
            }else{
                if (!flag_pwd)
                    showToast("手机号已注册");
                else
                    showToast("手机号尚未注册");
                finish();
            }
        } catch (JSONException e) {
            showToast("数据异常");
            e.printStackTrace();
        }
    }

    void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    //倒计时
    Timer timer;//用来倒计时
    /**
     * A cancelled Timer cannot schedule again, so stopTimer nulls the field and a fresh Timer is
     * created here.
     */
    void startTimer(){
        second = 60;
        if (timer==null)
            timer = new Timer();
        //schedule()的倒数两个参数，一个是等待的时间，一个是循环间隔的时间，单位都是毫秒
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs off the main thread, so the view is updated through mHandler
                // rather than directly.
                mHandler.obtainMessage().sendToTarget();
                second--;
            }
        },0,1000);
    }
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            countDownTV.setText("重新获取\n("+second+"秒)");
            // The countdown text stays on screen until this tick, then the reacquire button takes
            // its place.
            if (second<=0){
                stopTimer();
                countDownTV.setText("");
                countDownTV.setVisibility(View.GONE);
                reaquireBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.next:
                next();
                break;
            case R.id.reacquire://重新获取验证码
                // Reread from the label, which onCreate filled from the intent extra.
                phone = phoneTV.getText().toString();
                // The stored "key_flag_pwd" picks the password captcha request instead of the
                // registration one, and the same flag picks the failure message later.
                GetCatchaTask task = new GetCatchaTask(this,phone,new SpUtils().getBoolean(this,"key_flag_pwd",false));
                task.showProgressDialog("正在获取验证码");
                task.execute();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * 停止倒计时
     */
    void stopTimer(){
        if(timer!=null){
            // Cancel discards the Timer for good, hence the null that lets startTimer rebuild it.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so no more ticks are posted after the activity is destroyed.
        stopTimer();
    }

    /**
     * 获取验证码
     */
    class GetCatchaTask extends AsyncNetworkTask<String>{

        String phone;
        boolean flag_pwd;
        public GetCatchaTask(Context context,String phone,boolean flag_pwd) {
            super(context);
            this.phone = phone;
            this.flag_pwd = flag_pwd;
            //清空验证码
            new SpUtils().setString(context,"key_captcha","");
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return flag_pwd ? ws.getPwdCaptcha(phone) : ws.getCaptcha(phone);
        }

        @Override
        protected void handleResult(String result) {
            // An empty reply is reported as a network error; only non-empty text is logged and
            // parsed.
            if(!TextUtils.isEmpty(result)){
                Log.d(TAG,result);
                parseCaptcha(result,flag_pwd);
            }else{
                showToast("网络异常");
            }
        }
    }
}
