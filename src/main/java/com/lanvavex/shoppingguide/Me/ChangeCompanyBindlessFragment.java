/*
 * Shows a list of companies read from the local database and, when a row is tapped, opens
 * BindCompanyActivity with that row's details as extras. viewInit runs once the host activity is
 * created. It shows a no-data hint when the "BindlessCompanyInfo" table is empty and attaches an
 * adapter built from DB_Get.getBindCompanyItems("Bindless"). The adapter draws each row from its
 * own map list, but the tap handler reads the extras by position from the "BindlessCompanyInfo"
 * table, so both sources must list companies in the same order.
 */
package com.lanvavex.shoppingguide.Me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChangeCompanyBindlessFragment extends Fragment {
    private RecyclerView list_company;
    private ArrayList<String> companyNameList;
    private String companyName;
    /**
     * Holds the extras of the latest tap; each tap replaces it with a fresh Bundle before starting
     * the next screen.
     */
    private Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_bindlesscompany, container, false);
    }

    /**
     * Setup runs here, after onCreateView has returned the layout, because viewInit looks views up
     * through getView() and the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewInit();
    }


    private void viewInit() {
        // The hint only becomes visible here; the list below is still set up and shows whatever
        // getBindCompanyItems returns.
        if (DB_Get.isEmpty("BindlessCompanyInfo")) {
            getView().findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
        }

        // The lookup searches the whole activity rather than this fragment's view, so it returns
        // the first view with id list_bindless in the activity hierarchy.
        list_company = (RecyclerView) getActivity().findViewById(R.id.list_bindless);
        list_company.setLayoutManager(new LinearLayoutManager(getContext()));
        list_company.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getContext())
                .colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build()
        );

        list_company.setAdapter(new BindlessAdapter(DB_Get.getBindCompanyItems("Bindless")));
    }

    /**
     * Copies every entry of the given bundle into the intent's extras, so BindCompanyActivity
     * reads them under the same keys.
     */
    private void goBindCompanyActivity(Bundle bundle) {
        Intent intent = new Intent(getContext(), BindCompanyActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private class BindlessAdapter extends RecyclerView.Adapter<BindlessViewHolder> {
        private List<Map<String, String>> data;

        public BindlessAdapter(List<Map<String, String>> data) {
            this.data = data;
        }

        @Override
        public BindlessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.me_bindlesscompany_list, parent, false);
            return new BindlessViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BindlessViewHolder holder, final int position) {
            // position is captured as final at bind time, so each listener is tied to the index
            // the row had when it was bound.
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty table a tap does nothing, because no row exists to read the
                    // details from.
                    if (!DB_Get.isEmpty("BindlessCompanyInfo")) {
                        bundle = new Bundle();
                        // Each field comes from the same row index: tapping the third row
                        // (position 2) reads row 2 of ClientName, deptname, Movephone, ClienCode
                        // and DeptCode.
                        bundle.putString("CompanyName", DB_Get.getValue("BindlessCompanyInfo", "ClientName", position));
                        bundle.putString("DeptName", DB_Get.getValue("BindlessCompanyInfo", "deptname", position));
                        bundle.putString("PhoneNumber", DB_Get.getValue("BindlessCompanyInfo", "Movephone", position));
                        bundle.putString("ClientCode", DB_Get.getValue("BindlessCompanyInfo", "ClienCode", position));
                        // The operator id is read from UserInfo without a row index, unlike the
                        // company fields above.
                        bundle.putString("OperatorID", DB_Get.getValue("UserInfo", "OperaterID"));
                        bundle.putString("DeptCode", DB_Get.getValue("BindlessCompanyInfo", "DeptCode", position));
                        bundle.putInt("pos", position);
                        goBindCompanyActivity(bundle);
                    }
                }
            });
            // Visible text comes from the adapter's map under the keys companyname, deptname and
            // avatar, not from the table used on tap.
            holder.text_companyname.setText(data.get(position).get("companyname"));
            holder.text_deptname.setText(data.get(position).get("deptname"));
            U.displayAvatar(holder.image_avatar, data.get(position).get("avatar"));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class BindlessViewHolder extends RecyclerView.ViewHolder {
        private ImageView image_avatar;
        private TextView text_companyname;
        private TextView text_deptname;
        private RelativeLayout layout_content;

        public BindlessViewHolder(View itemView) {
            super(itemView);
            image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            text_companyname = (TextView) itemView.findViewById(R.id.text_companyname);
            text_deptname = (TextView) itemView.findViewById(R.id.text_deptname);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
