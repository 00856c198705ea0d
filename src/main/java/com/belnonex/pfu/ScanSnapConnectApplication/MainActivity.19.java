package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.imgUtils;
import java.util.ArrayList;
import java.util.Map;

/**
 * Activity behind the main file list. Its adapter picks row layouts and checkbox handling from the
 * static edit flag, so that flag must be set before rows are inflated.
 */
public class MainActivity extends ServiceBindActivity {
    /**
     * Shared across instances. When true, rows use the edit layouts, show each item's stored check
     * state and get checkbox listeners that fill m_edit_list.
     */
    public static boolean m_bEditActivity = false;
    /**
     * Checked items in edit mode. Cloud-only items (sync action 2) are keyed by remote path, all
     * others by local full path. It must be non-null while edit mode is on, because the checkbox
     * click listener uses it without a null check.
     */
    public static Map<String, BaseFileInfo> m_edit_list = null;
    /* the following variables are used for Main UI */
    private Bitmap bmJpg,bmPDF,bmJpgStack;
    /**
     * Row views looked up once at inflation and stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    public class ViewHolder {
        TextView text01;
        TextView text01_folder;
        TextView text02;
        TextView text_Upload;
        ImageView icon;
        ImageView icon_type;
        ImageButton cloudDownLoadIcon;
        ProgressBar progressBar;// loading
        ProgressBar downBar;
        CheckBox cBox;
    }
    /**
     * Renders BaseFileInfo rows. Every visibility decision depends on file type, sync action, sync
     * status and the cloud setting.
     */
    public class FileInfoListAdapter extends BaseAdapter {
        private ArrayList<BaseFileInfo> list=null;
        private LayoutInflater m_inflater;
        public Context m_context;
        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            ViewHolder holder = null;
            // The layout is chosen only here. A recycled view keeps the layout it was first
            // inflated with, whatever the edit flag is now.
            if (view == null) {
                Configuration conf = m_context.getResources().getConfiguration();
                // Masks out the size bits of screenLayout. Only XLARGE screens get the large
                // layouts.
                int iSize = Configuration.SCREENLAYOUT_SIZE_MASK & conf.screenLayout;
                if(iSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    if(m_bEditActivity) {
                        view = m_inflater.inflate(R.layout.large_list_icon_edit_layout, null);
                    } else {
                        view = m_inflater.inflate(R.layout.large_list_icon_layout, null);
                    }
                } else {
                    if(m_bEditActivity) {
                        view = m_inflater.inflate(R.layout.list_item_icon_text1, null);
                    } else {
                        view = m_inflater.inflate(R.layout.list_item_icon_text, null);
                    }
                }
                holder = new ViewHolder();
                holder.text01 = (TextView) view.findViewById(R.id.text01);
                holder.text02 = (TextView) view.findViewById(R.id.text02);
                holder.text_Upload = (TextView)view.findViewById(R.id.text_upload);

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.icon_type = (ImageView) view.findViewById(R.id.icon_t);

                holder.cBox = (CheckBox)view.findViewById(R.id.checkbox);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
                holder.downBar = (ProgressBar)view.findViewById(R.id.list_item_download_pb);
                holder.cloudDownLoadIcon = (ImageButton)view.findViewById(R.id.image_list_item_cloud_down);
                holder.text01_folder = (TextView) view.findViewById(R.id.text01_folder);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            if(this.list != null && this.list.size() >= index) {

            final BaseFileInfo baseFileInfo = this.list.get(index);
            // Rows with no item or no date return without being rebound.
            if(null == baseFileInfo || baseFileInfo.getDate() == null) {
                MyLog.addLog("MainActivity", "getView --- > downloadFileInfo == null || downloadFileInfo.getDate() == null" , false);
                Log.e("debug","getView --- > downloadFileInfo == null || downloadFileInfo.getDate() == null");
                return view;
            }

            String date = null;
            // Date priority with sync on: this-time cloud modify date, then last cloud modify
            // date, then the local date, each used only if it is after the epoch. The this-time
            // date is only checked when the last cloud date is set and positive.
            if(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
            {
            	date = getTime(baseFileInfo.getDate());
            }else{
            	if( (baseFileInfo.getCloudLastModifyDate() != null) && (baseFileInfo.getCloudLastModifyDate().getTime() > 0)){
            		if((baseFileInfo.getCloudModifyDateThisTime() != null)&&(baseFileInfo.getCloudModifyDateThisTime().getTime() > 0)){
            		   date = getTime(baseFileInfo.getCloudModifyDateThisTime());}
            	    else{
            			date = getTime(baseFileInfo.getCloudLastModifyDate());
            		}
            	}else{
            		if( (baseFileInfo.getDate() != null) && (baseFileInfo.getDate().getTime() > 0)){
            			date = getTime(baseFileInfo.getDate());
            		}
            	}
            }

            // Example: 5,000,000 bytes gives 4882.8 KB, then 4.768 MB, rounded to 4.77 and printed
            // as "4.8 MB". Values of 1024 MB and up switch to GB. String.format uses the default
            // locale, so the decimal separator can be a comma.
            long size=baseFileInfo.getSize();
            float fSize = (float)size/1024;
            float fSizeM = fSize/1024;
            float fSizeG = fSizeM/1024;
            String szSize = "";
            if (fSizeM >= 1024) {
                fSizeG = (float)(Math.round(fSizeG * 100) / 100.0);
                szSize = String.format("%.1f %s", fSizeG, getString(R.string.file_size_GB));
            } else if(fSize >= 1024) {
                fSizeM = (float)(Math.round(fSizeM * 100) / 100.0);
                szSize = String.format("%.1f %s", fSizeM,getString(R.string.file_size_MB));
            } else if (size >= 1024) {
                fSize = (float)(Math.round(fSize * 100) / 100.0);
                szSize = String.format("%.1f %s", fSize,getString(R.string.file_size_KB));
            } else {
                size = (long)(Math.round(size * 100) / 100.0);
                szSize = String.format("%.1f %s", (float)size,getString(R.string.file_size_B));
            }
            // file types: 1 = JPEG, 2 = PDF, 3 = image stack, 4 = folder
            String strtext2;
            if(baseFileInfo.getFileType() == 3){
            	if(baseFileInfo.getSyncAction() == 2 ) {
            		// Stacks that exist only in the cloud show the no-files label and no size.
            		strtext2 = String.format(" %s<br>  %s  ",date,m_context.getResources().getString(R.string.label_folder_nofiles));
            	}else{
                    // label_folder is a format string that takes the total page count.
                    strtext2 = String.format("%s <br>  %s %s ", date, String.format(m_context.getResources().getString(R.string.label_folder),baseFileInfo.getTotalPages()),szSize);
            	}
            }else if(baseFileInfo.getFileType() == 1){
            	if(baseFileInfo.getSyncAction() == 2){
            		strtext2 = String.format("%s <br> JPEG  %s ",date,szSize );
            	}else{
            		strtext2 = String.format("%s <br> JPEG  %s ",date,szSize );
            	}
            }else if (baseFileInfo.getFileType() == 4){
            	// Folder rows have no date, so the first HTML line is left blank.
            	strtext2 = String.format(" <br>  %s %s ", String.format(m_context.getResources().getString(R.string.label_folder),baseFileInfo.getTotalPages()),szSize);
            }else{
            	if(baseFileInfo.getSyncAction() == 2) {
            		if(baseFileInfo.isEncrypted()) {
            			// Encrypted PDFs show the hyphen string in place of a page count. The
            			// &nbsp; entities keep the gap, because Html.fromHtml collapses runs of
            			// plain spaces.
            			strtext2 = String.format("%s <br> %s &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; %s ",date,MainActivity.this.getString(R.string.file_page_Hyphen),szSize);
            		} else {
                        strtext2 = String.format("%s <br> %s ",date,szSize);
            		}
            	} else {
            		if(baseFileInfo.isEncrypted()) {
            			strtext2 = String.format("%s <br> %s &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; %s ",date,MainActivity.this.getString(R.string.file_page_Hyphen),szSize);
            		} else {
                        strtext2 = String.format("%s <br> %d %s  %s ",date,baseFileInfo.getTotalPages(),m_context.getResources().getString(R.string.label_page),szSize);
            		}
            	}
            }
            // A focusable button inside a list row would take focus and block item clicks on the
            // row itself.
            holder.cloudDownLoadIcon.setFocusable(false);
            int iSyncStatus = baseFileInfo.getSyncStatus();
            int iSyncAction = baseFileInfo.getSyncAction();
            // Visibility matrix by sync action, then status. A status that no branch names leaves
            // the views as the recycled row had them.
            if(iSyncAction == 0){
            	if(iSyncStatus == 0 ){
                	if(baseFileInfo.getFileLocalType() == 1) {
                        holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                        holder.downBar.setVisibility(View.GONE);
                        holder.text_Upload.setVisibility(View.GONE);
                	} else {
                        holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                        holder.downBar.setVisibility(View.GONE);
                        holder.text_Upload.setVisibility(View.GONE);
                	}
                }else if(iSyncStatus == 3){
                    holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else if(iSyncStatus == 7){
                    holder.downBar.setProgress(baseFileInfo.getProgress());
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else{
                    holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                }
            }else if(iSyncAction == 1){
                if( iSyncStatus == 0 || iSyncStatus == 3){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                }else if(iSyncStatus == 2){
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    if(baseFileInfo.getFileType() != 3 && baseFileInfo.getFileType() != 4){
                        holder.text_Upload.setVisibility(View.GONE);
                        holder.downBar.setVisibility(View.VISIBLE);
                        holder.downBar.setProgress(baseFileInfo.getProgress());
                    }else{
                        holder.downBar.setVisibility(View.GONE);
                        holder.text_Upload.setVisibility(View.VISIBLE);
                        String strString = m_context.getResources().getString(R.string.str_uploading);
                        // str_uploading is a format string that takes the sync-list count for
                        // stacks and folders.
                        strString = String.format(strString, getSyncListSize(baseFileInfo));
                        holder.text_Upload.setText(strString);
                    }
                }else if(iSyncStatus == 1){
                	holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_wait);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 4){
                	holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_failed);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 5){
                	holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_network_failed);
                    holder.text_Upload.setText(strString);
                }
                else if(iSyncStatus == 7){
                    holder.text_Upload.setVisibility(View.GONE);
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setProgress(baseFileInfo.getProgress());
                }
            }else if( iSyncAction == 6){
            	 if( iSyncStatus == 0 || iSyncStatus == 3){
            		 holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.GONE);
                     holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                 }else if(iSyncStatus == 2){
                     holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     if(baseFileInfo.getFileType() != 3 && baseFileInfo.getFileType() != 4){
                         holder.text_Upload.setVisibility(View.GONE);
                         holder.downBar.setVisibility(View.VISIBLE);
                         holder.downBar.setProgress(baseFileInfo.getProgress());
                     }else{
                         holder.downBar.setVisibility(View.GONE);
                         holder.text_Upload.setVisibility(View.VISIBLE);
                         String strString = m_context.getResources().getString(R.string.str_uploading);
                         strString = String.format(strString, getSyncListSize(baseFileInfo));
                         holder.text_Upload.setText(strString);
                     }
                 }else if(iSyncStatus == 1){
                 	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.VISIBLE);

                     String strString = m_context.getResources().getString(R.string.str_upload_wait);
                     holder.text_Upload.setText(strString);
                 }else if(iSyncStatus == 4){
                 	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.VISIBLE);

                     String strString = m_context.getResources().getString(R.string.str_upload_failed);
                     holder.text_Upload.setText(strString);
                 }else if(iSyncStatus == 5){
                 	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.VISIBLE);

                     String strString = m_context.getResources().getString(R.string.str_upload_network_failed);
                     holder.text_Upload.setText(strString);
                 }
                 else if(iSyncStatus == 7){
                     holder.text_Upload.setVisibility(View.GONE);
                     holder.downBar.setVisibility(View.VISIBLE);
                     holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setProgress(baseFileInfo.getProgress());
                 }
            }else if(iSyncAction == 2 || iSyncAction == 7) {
            	// Actions 2 and 7 share the status handling below and differ only in the cloud
            	// icon: visible for 7, hidden for 2.
            	if(iSyncAction == 7)
            		holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
            	if(iSyncAction == 2){
            		holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
            	}
            	if(iSyncStatus == 0){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
            	}else if(iSyncStatus == 2){
            		if(baseFileInfo.getFileType() == 3 || baseFileInfo.getFileType() == 4){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);
                    String strString = m_context.getResources().getString(R.string.str_downloading);
                    // A null sync list is shown as 0.
                    if(baseFileInfo.m_syncList != null) {
                    	strString = String.format(strString, baseFileInfo.m_syncList.size());
                    }
                    else {
                    	strString = String.format(strString,0);
                    }
                    holder.text_Upload.setText(strString);
            	}else{
            		holder.text_Upload.setVisibility(View.GONE);
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.downBar.setProgress(baseFileInfo.getProgress());
            	}
            	}else if(iSyncStatus == 1){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_download_wait);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 5){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_download_network_failed);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 7){
                    // Progress is capped at 100. A reported 130 is drawn as 100.
                    holder.downBar.setProgress((baseFileInfo.getProgress() <= 100 ? baseFileInfo.getProgress() : 100));
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else if(iSyncStatus == 3){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else if(iSyncStatus == 4){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_download_failed);
                    holder.text_Upload.setText(strString);
                }
            }else if(iSyncAction == 5){
            	// Action 5 always shows the cloud icon. Only statuses 7 and 1 show progress or
            	// text.
            	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
            	if(iSyncStatus == 7){
            		holder.downBar.setProgress((baseFileInfo.getProgress() <= 100 ? baseFileInfo.getProgress() : 100));
            		holder.downBar.setVisibility(View.VISIBLE);
            		holder.text_Upload.setVisibility(View.GONE);
            	}else if(iSyncStatus == 1){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_wait);
                    holder.text_Upload.setText(strString);
            	}else{
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
            	}
            }
            //folder
            if(baseFileInfo.getFileType() == 4){
            	// For folders this overrides whatever the sync branches above set. A non-empty
            	// sync list shows the uploading count, otherwise both indicators are hidden.
            	if(getSyncListSize(baseFileInfo) > 0){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_uploading);
                    strString = String.format(strString, getSyncListSize(baseFileInfo));
                    holder.text_Upload.setText(strString);
            	}else{
            		holder.downBar.setVisibility(View.GONE);
            		holder.text_Upload.setVisibility(View.GONE);
            	}
            }
            //image stack names with an extension are shown without it
            if( baseFileInfo.getFileType() == 3 && baseFileInfo.getName().lastIndexOf(".") != -1 )

            holder.text01.setText(baseFileInfo.getName().substring(0,baseFileInfo.getName().lastIndexOf(".")));
            else if(baseFileInfo.getFileType() == 4){
            	// Folder names go to their own text view. For stacks only the part after the last
            	// dot is dropped, so "a.b.jpg" becomes "a.b".
            	holder.text01_folder.setText(baseFileInfo.getName());
            }
            else{
            holder.text01.setText(baseFileInfo.getName());
            }
            //set folder show text position
            if(baseFileInfo.getFileType() == 4){
            	// Exactly one of the two name views is visible per row. Both are set each time
            	// because rows are recycled across types.
            	holder.text01_folder.setVisibility(View.VISIBLE);
            	holder.text01.setVisibility(View.INVISIBLE);
            }else{
            	holder.text01_folder.setVisibility(View.INVISIBLE);
            	holder.text01.setVisibility(View.VISIBLE);
            }

            // strtext2 is HTML: the <br> splits date and size onto two lines.
            holder.text02.setText(Html.fromHtml(strtext2));
            if(m_bEditActivity){
               holder.cBox.setChecked(this.list.get(index).isChecked());
            } else {
               holder.cBox.setChecked(false);
            }

            Bitmap icon=null, typeicon=null;
            // Without a thumbnail the spinner shows as a placeholder, except for cloud-only items
            // (action 2), which have no local file.
            if(!baseFileInfo.isThumbnailAvail()) {
                holder.icon.setVisibility(View.VISIBLE);
                if(baseFileInfo.getSyncAction() == 2) {
                	holder.progressBar.setVisibility(View.INVISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                switch (baseFileInfo.getFileType()) {
                case 1:
                    typeicon = bmJpg;

                    // With cloud sync on, an item not yet downloaded gets the undownloaded
                    // placeholder in place of a thumbnail.
                    if((!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                      && iSyncAction == 2
                      ){
                    	holder.icon.setVisibility(View.VISIBLE);
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.undownloadthumnail);
                    }

                	break;
                case 2:
                    typeicon = bmPDF;
                    if(baseFileInfo.isEncrypted()) {
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.passwordlock);
                    } else {
                        if((!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                          && iSyncAction == 2
                          ){
                        	holder.icon.setVisibility(View.VISIBLE);
                            icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.undownloadthumnail);
                        }
                    }
                    break;
                case 4:
                    icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder_normal);
                	break;
                case 3:
                    typeicon = bmJpgStack;
                    if((!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                      && iSyncAction == 2
                      ){
                    	holder.icon.setVisibility(View.VISIBLE);
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.undownloadthumnail);
                    }
                	break;
                default:
                	break;
                }
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                icon = imgUtils.combinateFrame(BitmapFactory.decodeFile(baseFileInfo.getThumbnailPathName()),
                            1, 1, Color.GRAY);
                // If no framed thumbnail comes back, a generic type icon is used and typeicon
                // stays null, so no type badge is drawn.
                if (icon != null) {
                    switch (baseFileInfo.getFileType()) {
                    case 1:
                        typeicon = bmJpg;
                    	break;
                    case 2:
                        typeicon = bmPDF;
                    	break;
                    case 4:
                    	break;
                    case 3:
                        typeicon = bmJpgStack;
                    	break;
                    default:
                    	break;
                	}
                } else {
                    switch (baseFileInfo.getFileType()) {
                    case 1:
                    	icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.jpg48 );
                    	break;
                    case 2:
                    	if(baseFileInfo.isEncrypted()) {
                    		icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.passwordlock);
                    	} else {
                    		icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.pdf48 );
                    	}
                    	break;
                    case 4:
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder_normal);
                    	break;
                    case 3:
                    	icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.jpg48);
                    	break;
                    default:
                    	break;
                	}
                }
            }
            // With sync off, the cloud icon and upload text are hidden whatever the sync branches
            // set.
            if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                holder.icon.setImageBitmap(icon);
                holder.icon_type.setImageBitmap(typeicon);
                holder.text_Upload.setVisibility(View.INVISIBLE);
                holder.icon_type.setVisibility(View.VISIBLE);
            } else {

                holder.icon_type.setImageBitmap(typeicon);
                holder.icon_type.setVisibility(View.VISIBLE);

                // Local-only items (local type 1) never show the cloud download icon.
                if (this.list.get(index).getFileLocalType() == 1) {
                    holder.icon.setImageBitmap(icon);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                }

                // In cloud mode folder rows always use the folder icon and hide the badge, both
                // progress views, the cloud icon and the second line.
                if(this.list.get(index).getFileType() == 4){

                	holder.icon.setImageBitmap(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder_normal));
                	holder.icon_type.setVisibility(View.INVISIBLE);
                	holder.downBar.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.text02.setVisibility(View.INVISIBLE);

                }else{

                holder.icon.setImageBitmap(icon);
                // Brings back the second line that a recycled folder row had hidden.
                holder.text02.setVisibility(View.VISIBLE);
                }
            }
            }

            final BaseFileInfo info = this.list.get(index);

            // In edit mode this writes back the value just read from the item. Otherwise it clears
            // the item's check flag.
            info.setCheck(holder.cBox.isChecked());
            if(m_bEditActivity) {
                // Reinstalled on every bind so a recycled checkbox acts on the current item. Add
                // and remove must use the same key rule, or entries stay behind in m_edit_list.
                holder.cBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if(info.isChecked()) {
                            info.setCheck(false);
                            if(info.getSyncAction() == 2)
                                m_edit_list.remove(info.getRemotePath());
                            else
                                m_edit_list.remove(info.getFullPathName());
                        } else {
                            info.setCheck(true);
                            if(info.getSyncAction() == 2)
                                m_edit_list.put(info.getRemotePath(), info);
                            else
                                m_edit_list.put(info.getFullPathName(), info);
                        }
                    }
                });
                // setChecked above runs before this listener is replaced, so rebinding a recycled
                // row can fire the previous binding's listener. The Handler is bound to the
                // calling thread's looper, and setEditButton runs 100 ms later on it.
                holder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                setEditButton();
                            }
                        }, 100);
                    }
                });
            }
            return view;
        }
    }
}
