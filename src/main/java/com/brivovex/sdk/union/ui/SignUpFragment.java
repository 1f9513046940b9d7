/*
 * Drives the account registration screen. Both input fields feed userName and password through
 * afterTextChanged. The OK button runs validateInput and then signUp, and a successful signup
 * chains into autoLogin with the same hashed password. Before autoLogin the screen is captured to
 * an image; after a successful autoLogin the account is stored, the host activity is finished, the
 * shared login callback gets the result, a popup is shown and, if the image was saved, action 39
 * is invoked. A failure at either step reports code 1 to the login callback, and closeDialog
 * re-enables the OK button.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserAction;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.entity.UserInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.floatwidget.LoginSuccessWindow;
import com.brivovex.sdk.union.ui.res.UIManager;
import com.brivovex.sdk.union.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, TextWatcher {
    private ProgressDialog dialog;

    /**
     * Static, so it is shared by every instance and stays true once either field of any instance
     * has been edited; this file only ever sets it.
     */
    private static boolean isTextChange = false; //是否输入过值

    /**
     * Mirrors of the field text, refreshed by afterTextChanged; signUp sends this userName rather
     * than reading the field again.
     */
    private String userName;//用户名
    private String password;//密码
    /**
     * Output of UserAction.generatePassword for the trimmed password; the same value goes to
     * signUp and then to login.
     */
    private String md5Password; //md5后密码
    private boolean isAgreeProtocol = true; //是否同意用户协议，默认同意

    /**
     * Holds savePhone's result from the signup step; screenShots acts only when it is true.
     */
    private boolean isScreenShots = false;
    /**
     * These view references are static, so whichever instance last ran onCreateView replaces them
     * for every listener in this class.
     */
    private static EditText etxUserName; // 用户名输入框
    private static EditText etxPassword; // 密码输入框

    private static CheckBox cbxProtocol; // 协议选择复选框
    private static TextView txvProtocol; // 协议文本
    private static Button btnOk;
    private static Button btnBack;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        // Layout and view ids are looked up by name at runtime in the host package, so the
        // resources only need to exist there under these names.
        int viewId = this.getResources().getIdentifier("iyw_fragment_sign_up", "layout", activity.getPackageName());
        View view = inflater.inflate(viewId, container, false);

        String packageName = activity.getPackageName();
        etxUserName = view.findViewById(this.getResources().getIdentifier("jh_sign_up_edit_text_user_name", "id", packageName));
        etxPassword = view.findViewById(this.getResources().getIdentifier("jh_sign_up_edit_text_password", "id", packageName));
        cbxProtocol = view.findViewById(this.getResources().getIdentifier("jh_sign_up_checkbox_game_protocol", "id", packageName));
        txvProtocol = view.findViewById(this.getResources().getIdentifier("jh_sign_up_textview_game_protocol", "id", packageName));
        btnOk = view.findViewById(this.getResources().getIdentifier("jh_sign_up_btn_ok", "id", packageName));
        btnBack = view.findViewById(this.getResources().getIdentifier("jh_sign_up_btn_back", "id", packageName));

        // Watchers are attached before the prefill below, so the setText calls also run
        // afterTextChanged and fill userName and password before any typing.
        etxUserName.addTextChangedListener(this); // 设置用户输入框
        etxPassword.addTextChangedListener(this); // 设置密码输入框
        cbxProtocol.setOnCheckedChangeListener(this); // 设置游戏协议复选框
        txvProtocol.setOnClickListener(noDoubleClickListener); // 设置文本点击事件
        btnOk.setOnClickListener(noDoubleClickListener); // 设置按钮点击事件
        btnBack.setOnClickListener(noDoubleClickListener);// 加入返回处理

        Bundle extra = this.getExtra();
        Log.i(this.getClass().getSimpleName() + ", extra: " + extra);
        etxUserName.setText(extra.getString("user_name"));
        etxPassword.setText(extra.getString("password"));
        return view;
    }

    /**
     * 用户名密码输入合法性验证
     *
     * @return 是否验证通过
     */
    @SuppressLint("NewApi")
    private boolean validateInput() {
        Log.i("validateInput");
        // Checks run in order and stop at the first failure, so only one toast is shown: a
        // 5-character name with an empty password reports the empty password, while a 5-character
        // name with a valid password reports the name length.
        boolean isOk = false;

        String userName = etxUserName.getText().toString();
        String password = etxPassword.getText().toString();

        // 用户名、密码输入为空验证

        if (userName == null || userName.trim().isEmpty()) {
            Toast.makeText(activity, "用户名是空滴~", Toast.LENGTH_SHORT).show();
        } else if (password == null || password.trim().isEmpty()) {
            Toast.makeText(activity, "密码还木有填~", Toast.LENGTH_SHORT).show();
        }

        // 用户名、密码长度验证
        else if (userName.length() < 6 || userName.length() > 16) {
            Toast.makeText(activity, "账号长度 必须 6~16位", Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6 || password.length() > 20) {
            Toast.makeText(activity, "密码长度 必须6~20位", Toast.LENGTH_SHORT).show();
        }

        // 用户名、密码特殊字符合理性验证
        else if (!Validator.validateUserName(userName)) {
            Toast.makeText(activity, "用户名包含特殊字符~", Toast.LENGTH_SHORT).show();
        } else if (!Validator.validatePassword(password)) {
            Toast.makeText(activity, "密码包含非法字符~", Toast.LENGTH_SHORT).show();
        } else {
            isOk = true;
        }

        return isOk;
    }


    /**
     * 用户注册
     */
    private void signUp() {
        // A non-cancelable progress dialog and a disabled OK button block a second submit until
        // closeDialog runs.
        dialog = ProgressDialog.show(activity, null, "正在注册中，请稍候……", true, false);
        btnOk.setClickable(false);

        // The trimmed password replaces the copy from afterTextChanged before hashing, while
        // userName keeps the untrimmed field text.
        password = etxPassword.getText().toString().trim();
        md5Password = UserAction.getInstance().generatePassword(password);
        Log.d("user_name: " + userName);

        UserAction.getInstance().signUp(userName, md5Password, new ICallback() {

            @Override
            public void onFinished(int retCode, JSONObject data) {
                Log.i("sign up onFinished, retCode: " + retCode + ", json: " + data);

                if (retCode == 10) { // 注册成功

                    UserInfo userInfo = UserInfo.getInstance();
                    try {
                        // A missing uid is only printed, and the flow still goes on to save the
                        // screenshot and log in.
                        userInfo.setUid(data.getString("uid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    userInfo.setUserName(userName);

                    // 截图保存账号信息
                    isScreenShots = savePhone();

                    // Passes the name and trimmed plain password to the static fields of
                    // SignUpPromptFragment, which reads them when it builds its view.
                    SignUpPromptFragment.signUpInfo(userName, password);
                    autoLogin(userName, md5Password); // 请求自动登录

                } else { // 注册失败
                    // If data has no msg key, the JSONException leaves msg null and the generic
                    // failure toast is shown instead.
                    String msg = null;
                    try {
                        msg = data.get("msg").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        Toast.makeText(activity, msg ,Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "注册失败", Toast.LENGTH_SHORT).show();
                    }
                    // autoLogin is never reached on this path, so the dialog is closed here after
                    // reporting code 1 with an empty object.
                    WebActivityContainer.getLoginCallback().onFinished(1, new JSONObject());
                    closeDialog();
                }
            }
        });
    }

    /**
     * 自动登录
     *
     * @param userName 用户名
     * @param password md5密码
     */
    private void autoLogin(final String userName, final String password) {
        // The password argument is the hashed value; the plain text stored with it is read again
        // from the password field and trimmed.
        UserAction.getInstance().login(userName, password, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Log.i("autoLogin, retCode=" + retCode + ", json=" + data);
                if (retCode == 0) { // 注册后登陆成功
                    com.brivovex.sdk.union.account.UserInfo info = new com.brivovex.sdk.union.account.UserInfo();
                    info.setUserName(userName);
                    info.setPassword(password);
                    info.setStatus(16);
                    UserManager.getInstance().storeUserInfo(activity, info, etxPassword.getText().toString().trim());
                    // The activity is finished before the callback and popup run; closeDialog
                    // below runs after either branch.
                    activity.finish();
                    WebActivityContainer.getLoginCallback().onFinished(0, data);
                    loginSuccessWindow();
                    screenShots();

                } else { // 注册后登陆失败
                    Toast.makeText(activity, "注册完成，自动登录失败", Toast.LENGTH_SHORT).show();
                    WebActivityContainer.getLoginCallback().onFinished(1, new JSONObject());
                }
                closeDialog(); // 关闭loading
            }
        });
    }

    /**
     * 检测是否需要绑定手机
     */
    private void bindPhone() {
        // Code 34 invokes action 38 on the container, code 35 only logs, and any other code is
        // ignored.
        UserAction.getInstance().checkBoundPhone(userName, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject json) {
                if(retCode == 34) { //没有绑定手机
                    WebActivityContainer.invokeAction(activity, 38, null, null);
                    Log.i("需要绑定手机");
                } else if (retCode == 35) { //已绑定手机
                    Log.i("已绑定了手机");
                }
            }
        });
    }

    /**
     * 显示游戏协议
     */
    private void showProtocol() {
        // Asks the host through fragmentChange to switch to the screen identified by 20, with no
        // arguments.
        fragmentChange.onFragmentChange(20, null);
    }

    /**
     * 协议复选框状态变化
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isAgreeProtocol = isChecked;
    }

    /**
     * 防止重复点击的点击事件处理
     */
    private NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener() {

        @Override
        public void onNoDoubleClick(View v) {
            int id = v.getId();

            // The back button is checked first and ends the handling; the protocol text and the OK
            // button are then tested separately.
            if (id == btnBack.getId()) {
                backPress.onBackPress();
            } else {
                if (id == txvProtocol.getId()) {
                    showProtocol();
                }
                if (id == btnOk.getId()) {
                    if (isAgreeProtocol) { // 同意协议，可注册
                        // Registration starts only when the checkbox is ticked and validateInput
                        // passes; the Validator checks are applied again to the current field
                        // text.
                        if (validateInput() && Validator.validateUserName(etxUserName.getText().toString()) && Validator.validatePassword(etxPassword.getText().toString())) {
                            signUp();
                        }
                    } else { // 不同意协议，不可注册
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), "同意服务协议后才可以注册账号哦", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Both fields share this watcher, so an edit to either one re-reads both into the values
        // that signUp uses.
        isTextChange = true;
        userName = etxUserName.getText().toString();
        password = etxPassword.getText().toString();
    }


    /**
     * 显示登录成功提示窗
     */
    @SuppressLint("NewApi")
    public void loginSuccessWindow() {
        LoginSuccessWindow content = new LoginSuccessWindow(UnionSDK.getInstance().getInitContext());
        // The popup is sized to the LoginSuccessWindow content and gets a transparent background.
        final PopupWindow hideWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        hideWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hideWindow.update();
        hideWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        hideWindow.setTouchable(true);

        // 依次尝试获取可用的父控件
        View myView = UnionSDK.getInstance().getInitContext().getWindow().getDecorView()
                .findViewById(android.R.id.content);
        // Fallback order is the init context's content view, its decor root, then the same two
        // views of the login context; the plain toast is used only when all are null.
        if (myView == null) {
            Log.i("Login RootView one is NULL");
            myView = UnionSDK.getInstance().getInitContext().getWindow().getDecorView().getRootView();
        }
        if (myView == null) {
            Log.i("Login RootView two is NULL");
            myView = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView()
                    .findViewById(android.R.id.content);
        }
        if (myView == null) {
            Log.i("Login RootView three is NULL");
            myView = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView().getRootView();
        }

        if (myView == null) {
            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
        } else {
            try {
                hideWindow.setAnimationStyle(UIManager.getStyle(UnionSDK.getInstance().getInitContext(),
                        "yw_login_popwin_anim_style"));
                // 在顶部居中显示，4秒后关闭
                hideWindow.showAtLocation(myView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                // The Handler uses the looper of the thread running this method, and the dismiss
                // runs there 4000 ms after the popup is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideWindow.dismiss();
                    }
                }, 4000);

            } catch (Exception e) {
                Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                Log.w("SigUpFragment.java SigUpFragment Load Fail" + "\n" + e.getMessage());
            }
        }
    }


    /**
     * 关闭弹出层
     */
    private void closeDialog() {
        // The OK button is re-enabled only when a showing dialog was cancelled, so a second call
        // does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            btnOk.setClickable(true);
        }
    }

    private void screenShots() {
        if (isScreenShots) {
            WebActivityContainer.invokeAction(activity, 39, null, null);
        }
    }

    private boolean savePhone() {
        // Draws the activity's decor view into an ARGB_8888 bitmap of the same size and writes it
        // as the user name plus .png under DCIM/Camera on external storage, creating the folder
        // when it is missing.
        String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
        View rootView = activity.getWindow().getDecorView();
        Bitmap newb = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newb);
        rootView.draw(canvas);

        File savePath = new File(path, userName + ".png");
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(savePath);

            // PNG is lossless, so the quality value of 90 has no effect; the media scanner
            // broadcast is sent, and true returned, only when compress reports success.
            boolean isSave = newb.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            if (isSave) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(savePath);
                intent.setData(uri);
                //发送广播更新系统文件库
                activity.sendBroadcast(intent);
                return true;
            }
            // A failed open or write is printed and yields false, so screenShots skips its action.
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
