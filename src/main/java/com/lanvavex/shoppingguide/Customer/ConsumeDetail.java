/*
 * Shows the line items of one consumption record that the caller passes in: the intent's ID text
 * becomes the title once a fixed prefix is removed, and its DATA extra holds one string map per
 * item. onCreate registers the activity with SysApplication, which onDestroy undoes, then reads
 * the extras before toolbarInit and contentInit use them. ConsumeDetailAdapter copies fixed map
 * keys into each row's views. Tapping a row's picture opens a full-screen gallery holding that
 * single image.
 */
package com.lanvavex.shoppingguide.Customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConsumeDetail extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;

    private RecyclerView consumedetaillist;

    /**
     * Title text: the ID extra with every occurrence of the prefix removed, so the prefix followed
     * by "A1" becomes "A1".
     */
    private String id;
    /**
     * Same list reference the adapter later reads, one map per row.
     */
    private List<Map<String,String>> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_consume_detail);

        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);

        consumedetaillist = (RecyclerView) findViewById(R.id.consumedetaillist);

        // The ID extra must be present, since replace is called on it directly; String.replace
        // removes all matches, not only a leading one.
        id = getIntent().getStringExtra("ID").replace("单号：","");
        // Unchecked cast: the sender must put a serializable List of String-to-String maps under
        // DATA, or reading rows fails later in the adapter.
        data =(List<Map<String,String>>) getIntent().getSerializableExtra("DATA");

        // toolbarInit reads id and contentInit reads data, so both calls must come after the
        // extras are read.
        toolbarInit();
        contentInit();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit()
    {
        text_title.setText(id);
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void contentInit()
    {
        consumedetaillist.setLayoutManager(new LinearLayoutManager(this));
        consumedetaillist.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .colorResId(R.color.dividercolor)
                        .sizeResId(R.dimen.dividersize)
                        .build());
        // The adapter receives the list once and nothing calls notify afterwards, so the rows
        // reflect the list as it was handed over.
        consumedetaillist.setAdapter(new ConsumeDetailAdapter(data));
    }

    /**
     * Wraps the single URL in a one-element list and passes position 0, so the gallery opens on
     * that image and has nothing to page to.
     */
    private void goImageExplorerActivity(String url) {
        ArrayList<String> images = new ArrayList<>();
        images.add(url);
        final Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        intent.putStringArrayListExtra("images", images);
        intent.putExtra("position", 0);
        startActivity(intent);
    }

    private class ConsumeDetailAdapter extends RecyclerView.Adapter<ConsumeDetailViewHolder>{

        final List<Map<String,String>> data;

        ConsumeDetailAdapter(List<Map<String,String>> data)
        {
            this.data=data;
        }

        @Override
        public ConsumeDetail.ConsumeDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; passing parent
            // still gives the row its layout params.
            return new ConsumeDetail.ConsumeDetailViewHolder(LayoutInflater
                    .from(getApplicationContext())
                    .inflate(R.layout.customer_consume_detail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ConsumeDetail.ConsumeDetailViewHolder holder, int position) {

            // Each key is looked up per field; a map without that key yields null for that view.
            holder.text_typename.setText(data.get(position).get("typename"));
            holder.text_id.setText(data.get(position).get("id"));
            holder.text_color.setText(data.get(position).get("color"));
            holder.text_size.setText(data.get(position).get("size"));
            holder.text_num.setText(data.get(position).get("num"));
            holder.text_oriprice.setText(data.get(position).get("oriprice"));
            holder.text_discount.setText(data.get(position).get("discount"));
            holder.text_actprice.setText(data.get(position).get("actprice"));

            // Every row needs a "pic" key, because a null value throws on equals. An empty string
            // means no picture: the image is cleared and the click listener is removed.
            final String pic = data.get(position).get("pic");
            if(!pic.equals(""))
            {
                // Reads the same "pic" value again, so it matches the pic captured for the click
                // listener.
                U.displayActivityImage(holder.image_pic,data.get(position).get("pic"));

                holder.image_pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Captures this bind's pic; because every bind sets a new listener, a
                        // recycled holder opens the picture of the row it now shows.
                        goImageExplorerActivity(pic);
                    }
                });
            }
            else
            {
                // Clearing both is needed because holders are reused: without it a row with no
                // picture would keep the previous row's image and click target.
                holder.image_pic.setImageDrawable(null);
                holder.image_pic.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // data must not be null, since size() is called on it directly.
            return data.size();
        }
    }

    /**
     * Looks up the row's views once per inflated row so binds only set values.
     */
    private class ConsumeDetailViewHolder extends RecyclerView.ViewHolder{

        final TextView text_typename;
        final TextView text_id;
        final TextView text_color;
        final TextView text_size;
        final TextView text_num;
        final TextView text_oriprice;
        final TextView text_discount;
        final TextView text_actprice;
        final ImageView image_pic;

        ConsumeDetailViewHolder(View itemView) {
            super(itemView);

            text_typename = (TextView) itemView.findViewById(R.id.text_typename);
            text_id = (TextView) itemView.findViewById(R.id.text_id);
            text_color = (TextView) itemView.findViewById(R.id.text_color);
            text_size = (TextView) itemView.findViewById(R.id.text_size);
            text_num = (TextView) itemView.findViewById(R.id.text_num);
            text_oriprice = (TextView) itemView.findViewById(R.id.text_oriprice);
            text_discount = (TextView) itemView.findViewById(R.id.text_discount);
            text_actprice = (TextView) itemView.findViewById(R.id.text_actprice);
            image_pic = (ImageView) itemView.findViewById(R.id.image_pic);

        }
    }
}
