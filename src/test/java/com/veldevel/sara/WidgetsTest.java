/*
 * Robolectric tests run on a 1600 by 800 dp screen. The column grid must take its span count from
 * the laid-out width only while use_adaptive_columns is true, and keep it across detach and
 * reattach. The detaching list must clear its adapter when removed. The texture-size layout must
 * record limits only from a hardware-accelerated canvas. The shared Glide instance must prefer
 * ARGB_8888 decoding.
 */
package com.veldevel.sara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h800dp")
public class WidgetsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own fully set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Attaches the list while it is unmeasured, then lets the window lay it out 1600 px wide. */
    private ColumnGridLayoutManager attachGrid(Context context) {
        RecyclerView list = new DetachingRecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 1);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // Before the window has measured the list, the span count is still the 1 given to the
        // constructor.
        assertEquals(1, manager.getSpanCount());
        // Running the pending main-looper work performs the layout pass that sets the count from
        // the width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void columnCountFollowsTheWidthOnlyWithAdaptiveColumns() {
        // 1600 px against a 400 px reference column: 4 columns
        ColumnGridLayoutManager grid = attachGrid(activity);
        assertEquals(4, grid.getSpanCount());
        ViewGroup content = activity.findViewById(android.R.id.content);
        View list = content.getChildAt(0);
        // Removing and re-adding the same view takes it through a detach and a fresh attach and
        // layout.
        content.removeView(list);
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getSpanCount()); // still 4 when attached again

        Resources resources = activity.getResources();
        // Only getBoolean is overridden: use_adaptive_columns reads as false, and every other id
        // goes to the real resources.
        final Resources fixedColumns = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.use_adaptive_columns && super.getBoolean(id);
            }
        };
        // Wrapping the activity hands the overridden resources to the list and grid, while
        // everything else still comes from the activity.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return fixedColumns;
            }
        };
        // With adaptive columns off, the count stays at 1 even after layout at the same width.
        assertEquals(1, attachGrid(context).getSpanCount());
    }

    @Test
    public void listDropsItsAdapterWhenDetached() {
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The empty anonymous subclass is needed because ViewHolder is abstract.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        frame.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from its attached parent detaches it from the window, and the adapter
        // is expected to be gone afterwards.
        frame.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void maxTextureSizeIsReadOnlyFromAHardwareCanvas() {
        // These fields are static and outlive a single test, so they are reset before checking
        // that a software draw leaves them alone.
        MaxTextureSize.width = 0;
        MaxTextureSize.height = 0;
        // A canvas over a bitmap is not hardware-accelerated, so drawing must leave the width at
        // 0.
        new MaxTextureSizeLinearLayout(activity, null).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, MaxTextureSize.width);

        // This canvas reports hardware acceleration with 4096 by 2048 limits, and drawing onto it
        // should copy both values into the static fields.
        new MaxTextureSizeLinearLayout(activity, null).draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The private field is read by reflection, and getDeclaredField throws
        // NoSuchFieldException if Glide has no field by that name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
