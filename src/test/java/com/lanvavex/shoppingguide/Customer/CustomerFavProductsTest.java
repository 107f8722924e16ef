/*
 * Starts the favourite-products screen with the member code and card number extras, checks that it
 * loads two rows using the card number, and checks that a long press on one row puts the whole
 * list into selection mode.
 */
package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CustomerFavProductsTest extends AppTest {

    @Test
    public void longPressTurnsTheListIntoSelection() {
        loggedIn();
        // Nothing in the app starts it; these are the extras it reads.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerFavProducts.class)
                .putExtra("VIPCODE", "V1001001").putExtra("VIPCARDID", "880010001");
        CustomerFavProducts screen = launch(Robolectric.buildActivity(CustomerFavProducts.class, i));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("880010001", server.last("TODO").field("vipcardid"));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.check).getVisibility());
        list.getChildAt(0).findViewById(R.id.root).performLongClick();
        // The long press was on the first row, so the check becoming visible on the second row
        // shows selection mode covers every row and not just the pressed one.
        waitFor(() -> list.getChildAt(1).findViewById(R.id.check).getVisibility() == View.VISIBLE);
    }
}
