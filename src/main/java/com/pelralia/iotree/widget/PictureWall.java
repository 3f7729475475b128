/*
 * Shows a horizontal strip of pictures from resources, URLs or files, loaded with Glide, capped at
 * maxCount tiles (default 3, from styled attributes). When editable, the adapter keeps an add tile
 * at addIndex with all pictures before it, so new pictures go in just ahead of it, and the tile
 * drops out of view once pictures fill maxCount. Taps go to OnActionListener: tapping the tile
 * asks for a new picture, and tapping a picture passes its position and a copy of the list without
 * the tile. contentTag, given with setContent, decides whether the tile is kept (0) and whether
 * taps only look up (1).
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.utils.CommonUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片墙
 */
public class PictureWall extends RecyclerView {

    private OnActionListener onActionListener;
    private SourceAdapter sourceAdapter;
    /**
     * getItemCount never reports more than this many tiles, add tile included.
     */
    private int maxCount;
    /**
     * Set by setContent: 0 appends an add tile after the given pictures, and 1 makes every tap a
     * look-up.
     */
    private int contentTag;
    private boolean editable;

    public PictureWall(Context context) {
        this(context, null);
    }

    public PictureWall(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PictureWall);
        maxCount = typedArray.getInteger(R.styleable.PictureWall_max_count, 3);
        editable = typedArray.getBoolean(R.styleable.PictureWall_editable, true);
        typedArray.recycle();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        // A 10 dp gap between neighbouring tiles, converted to pixels.
        int paddingH = CommonUtil.dip2px(context, 10);
        addItemDecoration(new SpaceItemDecoration(paddingH));
        // editable must already be read here, because the SourceAdapter constructor checks it to
        // place the first add tile.
        sourceAdapter = new SourceAdapter();
        setAdapter(sourceAdapter);
    }

    public void setContent(List<Source> content, int contentTag){
        // Stored before the adapter's setContent, which reads it to decide whether to append the
        // tile and where addIndex goes.
        this.contentTag = contentTag;
        sourceAdapter.setContent(content);
    }

    public List<Source> getContent(){
        return sourceAdapter.getContent();
    }

    public void addPicture(Source source){
        sourceAdapter.addSource(source);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    class SpaceItemDecoration extends ItemDecoration {

        private int spaceHorizontal;

        SpaceItemDecoration(int spaceHorizontal) {
            this.spaceHorizontal = spaceHorizontal;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            // The first tile gets no gap, so the strip starts flush with the edge and each later
            // tile is spaced from the one before it.
            if (itemPosition != 0) {
                outRect.left += spaceHorizontal;
            }
        }
    }

    class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.Holder> {

        List<Source> sourceList = new ArrayList<>();
        /**
         * Index of the add tile when there is one, otherwise the slot where the next picture is
         * inserted; all pictures sit before it.
         */
        int addIndex;

        SourceAdapter(){
            if(editable){
                // A fresh editable wall starts as just the add tile, at index 0.
                sourceList.add(new Source(R.drawable.pic_add));
                addIndex = 0;
            }
        }

        /**
         * Replaces all items. For example, when editable with contentTag 0 and two pictures, the
         * list becomes [p1, p2, tile] with addIndex 2.
         */
        void setContent(List<Source> content){
            sourceList.clear();
            sourceList.addAll(content);
            if(editable){
                if(contentTag == 0){
                    sourceList.add(new Source(R.drawable.pic_add));
                }
                // When contentTag is not 0, no tile is added and addIndex is the end of the list,
                // where a new picture goes.
                addIndex = contentTag == 0 ? sourceList.size() - 1 : sourceList.size();
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a copy; when editable with contentTag 0, the tile at addIndex is removed so
         * callers see pictures only, including any past maxCount that are not shown.
         */
        List<Source> getContent(){
            List<Source> content = new ArrayList<>();
            content.addAll(sourceList);
            if(editable && contentTag == 0){
                content.remove(addIndex);//删除【＋】位置的对象
            }
            return content;
        }

        void addSource(Source source){
            if(editable){
                int pos = addIndex;
                sourceList.add(addIndex, source);
                addIndex ++;
                // Once addIndex reaches maxCount, the shown count stays at maxCount, so the slot
                // that showed the tile is refreshed instead. For example, with maxCount 3 and [p1,
                // p2, tile], adding p3 gives [p1, p2, p3, tile] and addIndex 3, and position 2
                // changes from tile to p3.
                if(addIndex >= maxCount){
                    notifyItemChanged(pos);
                }else {
                    notifyItemInserted(pos);
                }
            }else {
                // Without editing there is no tile, so pictures are simply appended.
                sourceList.add(source);
                notifyDataSetChanged();
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture_wall, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Source source = sourceList.get(position);
            switch (source.getType()){
                case Source.RES:
                    // pic_add shows while each image loads; a RES source is also how the add tile
                    // itself is drawn.
                    Glide.with(getContext()).load(source.getResId()).placeholder(R.drawable.pic_add).into(holder.ivPicture);
                    break;
                case Source.HTTP:
                    Glide.with(getContext()).load(source.getPath()).placeholder(R.drawable.pic_add).into(holder.ivPicture);
                    break;
                case Source.FILE:
                    Glide.with(getContext()).load(new File(source.getPath())).placeholder(R.drawable.pic_add).into(holder.ivPicture);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Items past maxCount, including the add tile once pictures fill every slot, stay in
            // the list but are not shown.
            return Math.min(sourceList.size(), maxCount);
        }

        class Holder extends RecyclerView.ViewHolder implements OnClickListener{

            ImageView ivPicture;

            Holder(View itemView) {
                super(itemView);
                ivPicture = (ImageView) itemView;
                ivPicture.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if(onActionListener != null){
                    // Because the tile only ever follows the pictures, this position equals the
                    // picture's index in the list from getContent.
                    int position = getAdapterPosition();
                    // contentTag 1 treats every tile as a picture to view, even on an editable
                    // wall.
                    if(contentTag == 1){
                        onActionListener.onLookUp(position, sourceAdapter.getContent());
                    }else {
                        if(position == addIndex && editable){
                            onActionListener.onAddPicture();
                        }else {
                            onActionListener.onLookUp(position, sourceAdapter.getContent());
                        }
                    }
                }
            }
        }
    }

    public static class Source implements Parcelable {

        public static final int RES = 1;
        public static final int HTTP = 2;
        public static final int FILE = 3;

        private int type;
        private int resId;
        private String path;

        public Source(int resId) {
            this.type = RES;
            this.resId = resId;
        }

        /**
         * Used for HTTP or FILE, leaving resId at 0; the RES constructor leaves path null, which
         * Parcel's writeString accepts.
         */
        public Source(int type, String path) {
            this.type = type;
            this.path = path;
        }

        /**
         * Reads fields in the order writeToParcel writes them (type, resId, path); changing one
         * side without the other corrupts restored sources.
         */
        protected Source(Parcel in) {
            type = in.readInt();
            resId = in.readInt();
            path = in.readString();
        }

        public int getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public int getResId() {
            return resId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeInt(resId);
            dest.writeString(path);
        }

        public static final Creator<Source> CREATOR = new Creator<Source>() {
            @Override
            public Source createFromParcel(Parcel in) {
                return new Source(in);
            }

            @Override
            public Source[] newArray(int size) {
                return new Source[size];
            }
        };
    }

    public interface OnActionListener {
        /**
         * Called when the add tile is tapped on an editable wall whose contentTag is not 1.
         */
        void onAddPicture();

        /**
         * position indexes sourceList, a fresh copy without the add tile.
         */
        void onLookUp(int position, List<Source> sourceList);
    }
}
