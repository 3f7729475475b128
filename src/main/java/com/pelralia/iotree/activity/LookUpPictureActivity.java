/*
 * Shows a list of pictures full screen in a swipeable pager, where each picture is a resource id,
 * a URL or a file path, and can let the user delete them. toLookUp packs the list, an editable
 * flag and a start position into an intent and starts this activity for a result. onCreate unpacks
 * them into a LookUpAdapter that shares the activity's state. A delete removes the current entry
 * from that list and sets hasChanged. exit runs from the back icon, the back key or the deletion
 * of the last picture; when editable, it returns the edited list with RESULT_OK if something
 * changed and RESULT_CANCELED if not.
 */
package com.pelralia.iotree.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.widget.PictureWall;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LookUpPictureActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "LookUpPictureActivity";
    /**
     * Request code passed to startActivityForResult, so the caller can tell this screen's result
     * apart from others.
     */
    public static final int LOOK_UP = 100;
    private boolean editable;
    /**
     * Set only by the adapter's deleteSnapPicture and read by exit to choose between returning the
     * list and cancelling.
     */
    private boolean hasChanged;
    private LookUpAdapter lookUpAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lookup_picture);

        ViewPager lookupPager = (ViewPager) this.findViewById(R.id.rv_pictures);

        Intent intent = getIntent();
        // The adapter keeps this same list object and removes entries from it in place, so exit
        // hands back the list with the deletions already applied.
        ArrayList<PictureWall.Source> sourceList = intent.getParcelableArrayListExtra("sourceList");
        editable = intent.getBooleanExtra("editable", false);
        int initPos = intent.getIntExtra("initPos", 0);

        lookUpAdapter = new LookUpAdapter(lookupPager, sourceList);
        lookupPager.setAdapter(lookUpAdapter);

        // Runs after setAdapter so the pager knows the page count; ViewPager clamps an
        // out-of-range initPos to the valid pages.
        lookupPager.setCurrentItem(initPos);

        lookupPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //hint that the last picture is reached when scrolling beyond it
                if(position == lookUpAdapter.getCount() - 1 && positionOffset < 0)
                    Toast.makeText(LookUpPictureActivity.this, PuremateApplication.getInstance().getResources().
                            getString(R.string.last_picture), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        View toolBack = this.findViewById(R.id.iv_back);
        toolBack.setOnClickListener(this);

        View delSnap = this.findViewById(R.id.iv_delete);
        // Only an editable screen wires the delete icon; otherwise it is hidden with INVISIBLE,
        // which keeps its layout space.
        if(editable) {
            delSnap.setOnClickListener(this);
        } else
            delSnap.setVisibility(View.INVISIBLE);

        hasChanged = false;
        PuremateApplication.getInstance().addCommonActivity(this);

    }

    @Override
    public void onBackPressed() {
        // The back key goes through exit rather than straight to finish, so an edited list is
        // still returned.
        exit();
    }

    public static void toLookUp(Activity activity, boolean editable, int initPos, List<PictureWall.Source> sourceList) {
        Intent startLookUpIntent = new Intent(activity, LookUpPictureActivity.class);
        startLookUpIntent.putExtra("initPos", initPos);
        startLookUpIntent.putExtra("editable", editable);
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        startLookUpIntent.putParcelableArrayListExtra("sourceList", (ArrayList<? extends Parcelable>)sourceList);
        activity.startActivityForResult(startLookUpIntent, LOOK_UP);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.iv_back) {
            exit();
        }
        else if(viewId == R.id.iv_delete) {
            lookUpAdapter.deleteSnapPicture();
        }
    }

    /**
     * For example, if the screen is editable and one of three pictures was deleted, the result is
     * RESULT_OK with a two-entry list. A read-only screen calls no setResult, so the caller gets
     * the activity's default result.
     */
    private void exit() {
        if(editable) {
            if (hasChanged) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("sourceList", (ArrayList<? extends Parcelable>) lookUpAdapter.getContent());
                setResult(Activity.RESULT_OK, intent);
            } else
                setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PuremateApplication.getInstance().removeCommonActivity(this);
    }

    public class LookUpAdapter extends PagerAdapter {

        ViewPager lookupPager;
        List<PictureWall.Source> sourceList;

        LookUpAdapter(ViewPager lookupPager, List<PictureWall.Source> sourceList) {
            this.lookupPager = lookupPager;
            this.sourceList = sourceList;
        }

        List<PictureWall.Source> getContent() {
            return sourceList;
        }

        /**
         * For example, with three pictures and page 1 showing, entry 1 is removed, two remain and
         * the pager is refreshed. Removing the only picture instead calls exit, which returns an
         * empty list with RESULT_OK.
         */
        void deleteSnapPicture() {
            // This is set before the index check, so any delete click marks the list as changed.
            hasChanged = true;
            int curItem = lookupPager.getCurrentItem();
            if(curItem != -1){
                sourceList.remove(curItem);
                if(sourceList.size() == 0) {
                    exit();
                }
                else {
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            final SubsamplingScaleImageView ivPicture = (SubsamplingScaleImageView)
                    inflater.inflate(R.layout.layout_lookup_picture, container, false);
            // The position indexes the shared list directly, so after a deletion the later pages
            // shift down by one.
            PictureWall.Source curSource = sourceList.get(position);
            // Only the RES, HTTP and FILE types load an image. Any other type still adds the page, but it
            // stays blank. Loading is asynchronous, and the view receives the decoded bitmap when
            // it is ready.
            switch (curSource.getType()) {
                case PictureWall.Source.RES: // resource id
                    // Glide.with(activity) ties the request to this activity's lifecycle, so the
                    // load is dropped once the activity is destroyed.
                    Glide.with(LookUpPictureActivity.this).load(curSource.getResId()).asBitmap().into(
                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    ivPicture.setImage(ImageSource.bitmap(resource));
                                }
                            });
                    break;
                case PictureWall.Source.HTTP: // path string
                    Glide.with(LookUpPictureActivity.this).load(curSource.getPath()).asBitmap().into(
                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    ivPicture.setImage(ImageSource.bitmap(resource));
                                }
                            });
                    break;
                case PictureWall.Source.FILE: // file
                    Glide.with(LookUpPictureActivity.this).load(new File(curSource.getPath())).asBitmap().into(
                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    ivPicture.setImage(ImageSource.bitmap(resource));
                                }
                            });
                    break;
            }
            // The inflated view is both the page added to the container and the key returned to
            // the pager, which isViewFromObject matches by identity.
            container.addView(ivPicture);
            return ivPicture;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned as the key for this position.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return sourceList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every page is stale after notifyDataSetChanged,
            // so all pages are rebuilt. Without it, pages after a deleted picture would keep
            // showing their old images.
            return POSITION_NONE;
        }
    }
}
