package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import com.belnonex.pfu.file.BaseFileInfo;
import java.util.ArrayList;

public class MainActivity extends ServiceBindActivity {
    /*
     * Adapter that keeps a list of file entries and supplies them to a list view.
     */
    public class FileInfoListAdapter extends BaseAdapter {
        private ArrayList<BaseFileInfo> list = null;
        public Context m_context;
        private LayoutInflater m_inflater;

        public FileInfoListAdapter(Context context, String path, boolean refresh) {
            this.m_context = context;
            this.m_inflater = LayoutInflater.from(context);
            // This constructor leaves the list null, so the adapter shows nothing and getCount
            // reports 0 until setList is called.
            MainActivity.this.doRefreshFiles(refresh, path);
        }

        public FileInfoListAdapter(Context context, ArrayList<BaseFileInfo> list) {
            this.m_context = context;
            this.m_inflater = LayoutInflater.from(context);
            setList(list);
        }

        public void setList(ArrayList<BaseFileInfo> list) {
            this.list = list;
        }

        public ArrayList<BaseFileInfo> getList() {
            return this.list;
        }

        public int getCount() {
            return this.list != null ? this.list.size() : 0;
        }

        public Object getItem(int position) {
            // Returns the boxed position, not the BaseFileInfo at that position; callers wanting
            // the entry must read it through getList.
            return Integer.valueOf(position);
        }

    }
}
