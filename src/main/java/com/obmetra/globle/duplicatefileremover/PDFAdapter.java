/*
 * Feeds a list view of files shown in groups, turning each file in al_pdf into either a group
 * header or a checkable row. A position is a header when its file name equals the
 * ScanningActivity.mylist entry at index group, and group advances after each header, so mylist is
 * consumed in list order. A view is filled only when no recycled view is passed in. It gets the
 * file's name, its parent directory, the size string at the same index of
 * ScanningActivity.sizelist and a thumbnail picked by Apphelper.img. Checkbox state lives in the
 * static checklist and checkedflags: first builds append to them through flagcount, and clicks
 * then toggle them in place.
 */
package com.obmetra.globle.duplicatefileremover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class PDFAdapter extends ArrayAdapter<File> {

    Context context;
    /**
     * Files in display order; each position also indexes ScanningActivity.sizelist and
     * checkedflags.
     */
    ArrayList<File> al_pdf;

    /**
     * Overwritten on every getView call; click handlers read only their view's tag, never this
     * field.
     */
    ViewHolder viewHolder;
    /**
     * Index into ScanningActivity.mylist of the header name to match next; it stops at the last
     * index and never goes back.
     */
    int group = 0;
    Bitmap bitmap;
    Bitmap thumb;
    int groupnumber = 0;
    /**
     * Shared by all instances and cleared by each new adapter. checklist holds the files marked
     * for deletion, and checkedflags holds one checked flag per list position.
     */
    public static ArrayList<File> checklist = new ArrayList<File>();
    public static ArrayList<Boolean> checkedflags = new ArrayList<Boolean>();
    /**
     * Video frame of the last video row, shared across calls and set anew before each use.
     */
    Bitmap frame;
    /**
     * Count of flags appended to checkedflags so far. A flag is added only when this equals the
     * position being built, so a position built while the count is behind gets no flag.
     */
    int flagcount = 0;
    int total_checked = 0;

    public PDFAdapter(Context context, ArrayList<File> al_pdf) {
        super(context, R.layout.adapter_pdf, al_pdf);
        this.context = context;
        this.al_pdf = al_pdf;
        checklist.clear();
        checkedflags.clear();
    }

    // Every row gets its own view type, so rows are never recycled into each other
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * ListView rejects a type count below one, so an empty list still reports one type. Otherwise,
     * with 5 files for example, types 0 to 4 give a count of 5, which keeps every type returned by
     * getItemViewType in range.
     */
    @Override
    public int getViewTypeCount() {
        return al_pdf.size() > 0 ? al_pdf.size() : 1;
    }

    /**
     * A view is filled only when no recycled view is passed in. A recycled one is returned with
     * nothing rebound, so a row keeps the contents and checkbox state it was first built with.
     */
    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // For mylist [a.jpg, b.jpg] and files a.jpg, a.jpg, b.jpg: position 0 matches
            // mylist[0] and becomes the Group 1 header, moving group to 1. Position 1 is compared
            // with b.jpg, fails and becomes a plain row. Position 2 matches and becomes the Group
            // 2 header.
            if (al_pdf.get(position).getName().equals(ScanningActivity.mylist.get(group))) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_header, parent, false);
                // groupnumber counts the headers built so far and gives the 1-based group number shown
                // in the title.
                groupnumber = groupnumber + 1;
                // Keeping group at most the last index keeps mylist.get(group) in range once all
                // header names are used.
                if (group < ScanningActivity.mylist.size() - 1)
                    group = group + 1;

                viewHolder = new ViewHolder();
                viewHolder.tv_filenameheader = convertView.findViewById(R.id.tv_nameheader);
                viewHolder.headerTitle = convertView.findViewById(R.id.headerTitle);
                viewHolder.tv_dirheader = convertView.findViewById(R.id.tv_dirheader);
                viewHolder.sizeheader = convertView.findViewById(R.id.sizeheader);
                viewHolder.imageheader = convertView.findViewById(R.id.iv_imageheader);
                if (ScanningActivity.de == 1) {
                    // A flag is appended only when flagcount equals this position, so checkedflags index i stays
                    // the flag of row i. Headers hold false.
                    if (flagcount == position) {
                        checkedflags.add(false);
                        flagcount = flagcount + 1;
                    }
                }
                // Apphelper.img picks the thumbnail: 1 decodes the file as a bitmap, 2 takes a
                // video frame, and 3 and 4 set fixed drawables. Any other value leaves the
                // inflated image untouched.
                if (Apphelper.img == 1) {

                    final String path = al_pdf.get(position).getParent();
                    viewHolder.imageheader.setTag(position);
                    final File image = new File(path, al_pdf.get(position).getName()); //Get Image details
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // The bounds are read first, so a large photo is decoded at a fraction of its
                    // size, still no smaller than 80 pixels a side.
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                    // For a 4000x3000 photo the sample size is 3000 / 80 = 37, which the decoder
                    // rounds down to the power of two 32, giving about 125x94 pixels before
                    // scaling. A short side under 160 gives 0 or 1, and the photo decodes at full
                    // size.
                    bmOptions.inSampleSize = Math.min(bmOptions.outWidth, bmOptions.outHeight) / 80;
                    bmOptions.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                    // All thumbnails are scaled to 80x80 pixels; a file that can't be decoded shows
                    // none.
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
                        viewHolder.imageheader.setImageBitmap(bitmap);
                    }
                } else if (Apphelper.img == 2) {
                    String videopath = al_pdf.get(position).getParent() + "/" + al_pdf.get(position).getName();
                    FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                    // A file that the retriever can't open has no frame, and the retriever is
                    // released all the same.
                    try {
                        mmr.setDataSource(videopath);
                        // The time is in microseconds, so this asks for the frame nearest two
                        // seconds in; OPTION_CLOSEST may pick a frame that lies between key
                        // frames.
                        frame = mmr.getFrameAtTime(2000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                    } catch (IllegalArgumentException e) {
                        frame = null;
                    }
                    mmr.release();
                    if(frame!=null){
                        // Frames are scaled to the same 80x80 size as photo thumbnails; with no
                        // frame the generic video drawable is shown.
                        Bitmap videoimg= Bitmap.createScaledBitmap(frame,80,80,true);
                        viewHolder.imageheader.setImageBitmap(videoimg);
                    }else{
                        viewHolder.imageheader.setImageResource(R.drawable.videoplay);
                    }

                } else if (Apphelper.img == 3) {
                    viewHolder.imageheader.setImageResource(R.drawable.customerservice);
                } else if (Apphelper.img == 4) {
                    viewHolder.imageheader.setImageResource(R.drawable.doc);
                }

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/LeelawUI_0.ttf");
                viewHolder.tv_filenameheader.setTypeface(tf);
                viewHolder.tv_dirheader.setTypeface(tf);
                viewHolder.sizeheader.setTypeface(tf);
                viewHolder.headerTitle.setTypeface(tf);
                viewHolder.headerTitle.setText("Group: " + groupnumber);
                viewHolder.tv_filenameheader.setText(al_pdf.get(position).getName());
                viewHolder.tv_dirheader.setText(al_pdf.get(position).getParent());
                // sizelist is read at the same position as al_pdf, so it needs an entry for every
                // file.
                viewHolder.sizeheader.setText(ScanningActivity.sizelist.get(position));
                // The holder is stored on the view so the recycled path below can read it back.
                convertView.setTag(viewHolder);
            } else {
                // Every file that is not the current header name becomes a plain row with a delete
                // checkbox.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_pdf, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tv_filename = convertView.findViewById(R.id.tv_name);
                viewHolder.checkboxdeleteitem = convertView.findViewById(R.id.deletecheckbox);
                // The checkbox starts checked when de is 1 or mark is 2. Mark 3 runs last, clears
                // it and adds a false flag for the position, so with de 1 and mark 3 the row ends
                // unchecked and the de block below adds nothing.
                if (ScanningActivity.de == 1) {
                    viewHolder.checkboxdeleteitem.setTag(position);
                    viewHolder.checkboxdeleteitem.setChecked(true);
                }
                if (ScanningActivity.mark == 2) {
                    viewHolder.checkboxdeleteitem.setTag(position);
                    viewHolder.checkboxdeleteitem.setChecked(true);
                } else if (ScanningActivity.mark == 3) {
                    viewHolder.checkboxdeleteitem.setTag(position);
                    viewHolder.checkboxdeleteitem.setChecked(false);
                    if (flagcount == position) {
                        checkedflags.add(false);
                        flagcount++;
                    }

                }
                // In de mode, a checked row is added to checklist with a true flag. This happens
                // only once per position, in list order, through the flagcount check.
                if (ScanningActivity.de == 1 && viewHolder.checkboxdeleteitem.isChecked()) {
                    if (flagcount == position) {
                        checklist.add(al_pdf.get(position));
                        checkedflags.add(true);
                        flagcount++;

                    }
                }

                // The position tag is set in every mode, since the click listener gets the row's
                // index only from it.
                viewHolder.checkboxdeleteitem.setTag(position);
                viewHolder.checkboxdeleteitem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int checkboxposition = (int) v.getTag();

                        // This toggles the row. A checked row is removed from checklist by
                        // matching both parent directory and name. An unchecked row is appended.
                        // Removing and then re-adding at the same index replaces that row's flag
                        // in checkedflags.
                        if (checkedflags.get(checkboxposition)) {
                            for (int i = 0; i < checklist.size(); i++) {
                                if (al_pdf.get(checkboxposition).getParent().equals(checklist.get(i).getParent()) && al_pdf.get(checkboxposition).getName().equals(checklist.get(i).getName())) {
                                    checklist.remove(i);
                                    checkedflags.remove(checkboxposition);
                                    checkedflags.add(checkboxposition, false);
                                }
                            }
                        } else if (!checkedflags.get(checkboxposition)) {
                            checklist.add(al_pdf.get(checkboxposition));
                            checkedflags.remove(checkboxposition);
                            checkedflags.add(checkboxposition, true);

                        }
                    }
                });


                viewHolder.tv_dir = convertView.findViewById(R.id.tv_dir);
                viewHolder.size = convertView.findViewById(R.id.size);
                viewHolder.image = convertView.findViewById(R.id.iv_image);
                // Same thumbnail choice and 80x80 scaling as for headers, applied to the row's
                // image view.
                if (Apphelper.img == 1) {

                    final String path = al_pdf.get(position).getParent();
                    viewHolder.image.setTag(position);
                    final File image = new File(path, al_pdf.get(position).getName()); //Get Image details
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                    bmOptions.inSampleSize = Math.min(bmOptions.outWidth, bmOptions.outHeight) / 80;
                    bmOptions.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
                        viewHolder.image.setImageBitmap(bitmap);
                    }
                } else if (Apphelper.img == 2) {
                    String videopath = al_pdf.get(position).getParent() + "/" + al_pdf.get(position).getName();
                    FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                    try {
                        mmr.setDataSource(videopath);
                        frame = mmr.getFrameAtTime(2000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                    } catch (IllegalArgumentException e) {
                        frame = null;
                    }
                    mmr.release();
                    if(frame!=null){
                        Bitmap videoimg= Bitmap.createScaledBitmap(frame,80,80,true);
                        viewHolder.image.setImageBitmap(videoimg);
                    }else{
                        viewHolder.image.setImageResource(R.drawable.videoplay);
                    }

                } else if (Apphelper.img == 3) {
                    viewHolder.image.setImageResource(R.drawable.customerservice);
                } else if (Apphelper.img == 4) {
                    viewHolder.image.setImageResource(R.drawable.doc);
                }

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/LeelawUI_0.ttf");
                viewHolder.tv_filename.setTypeface(tf);
                viewHolder.tv_dir.setTypeface(tf);
                viewHolder.size.setTypeface(tf);
                viewHolder.tv_filename.setText(al_pdf.get(position).getName());
                viewHolder.tv_dir.setText(al_pdf.get(position).getParent());
                viewHolder.size.setText(ScanningActivity.sizelist.get(position));
                convertView.setTag(viewHolder);


            }
        } else {
            // Since each position is its own view type, a recycled view only ever comes back for
            // the position it was built for, so returning it unchanged shows the right file.
            viewHolder = (ViewHolder) convertView.getTag();

        }
        return convertView;
    }
    /**
     * Header rows fill headerTitle and the fields ending in header. Plain rows fill tv_filename,
     * tv_dir, size, image and the checkbox, so the other set stays null.
     */
    public class ViewHolder {
        TextView tv_filename, size, tv_dir,headerTitle,tv_filenameheader,tv_dirheader,sizeheader;
        ImageView image,imageheader;
        CheckBox checkboxdeleteitem;
    }
    public void deletechecked(int pos){

    }
}
