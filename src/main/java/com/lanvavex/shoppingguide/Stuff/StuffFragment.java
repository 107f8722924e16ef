package com.lanvavex.shoppingguide.Stuff;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Account.CodeScanner;
import com.lanvavex.shoppingguide.Community.ui.Index;
import com.lanvavex.shoppingguide.Customer.Type;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;

public class StuffFragment extends Fragment implements View.OnClickListener {
    private Bundle bundle;
    private Class activity;

    private RelativeLayout goComm;
    private TextView text_title;
    private ImageView image_scan;
    private TextView goOperatorHelper, goCompanyNotice;
    private TextView goPaiBanCon;
    private TextView goAppointment;
    private TextView goSignIn, goArrange,goApprove;
    private TextView goAnalysis, goDailyRecord;
    private TextView goDisplayGuide;
    private TextView text_unreadcompanynotice, text_unreadoperatorhelper;

    private String clientcode;
    private int unreadcom, unreadoph;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stuff_fragment,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        viewInit();
        setClickListener();
    }

    private void viewInit() {
        text_title = (TextView) getView().findViewById(R.id.text_title);
        image_scan = (ImageView) getView().findViewById(R.id.action_goBack);
        goComm=(RelativeLayout)getView().findViewById(R.id.gocomm);
        //work
        goCompanyNotice = (TextView) getView().findViewById(R.id.go_companyNotice);
        goPaiBanCon=(TextView)getView().findViewById(R.id.go_paiBanCon);
        goOperatorHelper = (TextView) getView().findViewById(R.id.go_operatorHelper);
        goAppointment = (TextView) getView().findViewById(R.id.go_appointment);
        goSignIn = (TextView) getView().findViewById(R.id.go_signIn);
        goArrange = (TextView) getView().findViewById(R.id.go_arrange);
        goArrange.setVisibility(U.isDeptManager() ? View.VISIBLE : View.GONE);
        goApprove=(TextView)getView().findViewById(R.id.go_approve);
        goApprove.setVisibility(U.isDeptManager()?View.VISIBLE:View.GONE);
        goAnalysis = (TextView) getView().findViewById(R.id.go_analysis);
        goDailyRecord = (TextView) getView().findViewById(R.id.go_dailyRecord);
        //others
        goDisplayGuide = (TextView) getView().findViewById(R.id.go_displayguide);

        text_unreadcompanynotice = (TextView) getView().findViewById(R.id.text_unreadcompanynotice);
        text_unreadoperatorhelper = (TextView) getView().findViewById(R.id.text_unreadoperatorhelper);
        showUnread();

        initToolbar();
    }

    private void  initToolbar(){
        text_title.setText("店务");
        image_scan.setVisibility(View.VISIBLE);
        image_scan.setImageResource(R.drawable.index_scan);
        image_scan.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goScanActivity();
            }
        });
    }
    private void goScanActivity(){
        Intent intent=new Intent(getActivity(), CodeScanner.class);
        intent.putExtra("TYPE",2);
        startActivity(intent);
    }

    private void showUnread() {
        unreadcom = DB_Get.getUnreadCompanyNoticeNum(clientcode);
        unreadoph = DB_Get.getUnreadHelperNoticeNum(clientcode);

        if (unreadcom <= 0) {
            text_unreadcompanynotice.setVisibility(View.GONE);
        } else {
            text_unreadcompanynotice.setVisibility(View.VISIBLE);
            if (unreadcom <= 99) {
                text_unreadcompanynotice.setText(unreadcom + "");
            } else {
                text_unreadcompanynotice.setText("...");
            }
        }
        if (unreadoph <= 0) {
            text_unreadoperatorhelper.setVisibility(View.GONE);
        } else {
            text_unreadoperatorhelper.setVisibility(View.VISIBLE);
            if (unreadoph <= 99) {
                text_unreadoperatorhelper.setText(unreadoph + "");
            } else {
                text_unreadoperatorhelper.setText("...");
            }
        }
    }

    private void setClickListener() {
        goComm.setOnClickListener(this);
        goCompanyNotice.setOnClickListener(this);
        goOperatorHelper.setOnClickListener(this);
        goAppointment.setOnClickListener(this);
        goSignIn.setOnClickListener(this);
        goArrange.setOnClickListener(this);
        goApprove.setOnClickListener(this);
        goAnalysis.setOnClickListener(this);
        goDailyRecord.setOnClickListener(this);
        goDisplayGuide.setOnClickListener(this);
        goPaiBanCon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gocomm:
                activity = Index.class;
                break;
            case R.id.go_companyNotice:
                activity = CompanyNotice.class;
                break;
            case R.id.go_operatorHelper:
                activity = OperatorHelper.class;
                break;
            case R.id.go_appointment:
                activity = Appointment.class;
                break;
            case R.id.go_analysis:
                activity = Analysis.class;
                break;
            case R.id.go_signIn:
                activity = SignInActivity.class;
                break;
            case R.id.go_arrange:
                activity = Arrange.class;
                break;
            case R.id.go_paiBanCon:
                activity=PaiBanConditionActivity.class;
                break;
            case R.id.go_approve:
                activity = Approve.class;
                break;
            case R.id.go_dailyRecord:
                activity=DailyRecord.class;
                break;
            case R.id.go_displayguide:
                activity = DisplayGuide.class;
                break;

        }
        goActivity(activity);
    }

    private void goActivity(Class activity) {
        Intent intent = new Intent(getContext(), activity);
        if (activity == Type.class) {
            bundle = new Bundle();
            bundle.putString("USERTYPE", "MyGroup");
            bundle.putString("TITLE", "团队成员");
            intent.putExtras(bundle);
        }
        if (activity == Index.class) {
            intent.putExtra("TYPE", "1");
            intent.putExtra("CODE", "");
            intent.putExtra("NAME", "");
            intent.putExtra("LAUNCHMODE", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            showUnread();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        showUnread();
    }
}
