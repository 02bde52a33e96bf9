/*
 * Fills a 300 px wide horizontal PhotoHorRecyclerView with twenty 100 px photos and checks that
 * the scroll listener reports the first visible child and its adapter position, both after the
 * first layout and after scrolling forward.
 */
package com.galdelio.common.view;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoHorRecyclerViewTest {

    /**
     * Stays -1 until the listener fires.
     */
    private int reportedPosition = -1;
    private View reportedChild;

    @Test
    public void reportsFirstVisiblePhotoAfterScrolling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PhotoHorRecyclerView photos = new PhotoHorRecyclerView(activity, null);
        photos.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        photos.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View photo = new View(parent.getContext());
                // Three 100 px photos fill the 300 px width exactly.
                photo.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(photo) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        photos.setOnItemScrollChangeListener(new PhotoHorRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onItemScrolled(View child, int position) {
                reportedChild = child;
                reportedPosition = position;
            }
        });
        activity.setContentView(photos, new ViewGroup.LayoutParams(300, 100));
        // Idling runs the first layout, after which the listener reports position 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reportedPosition);

        // Scrolling forward brings photo 10 in at the end, so 8, 9 and 10 show.
        photos.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, reportedPosition);
        // The reported view is the leftmost child, the one showing photo 8.
        assertEquals(photos.getChildAt(0), reportedChild);
    }
}
