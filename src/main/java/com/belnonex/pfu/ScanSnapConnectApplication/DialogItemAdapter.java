/*
 * Supplies the rows of a single-choice list: labels, and optionally descriptions, come from
 * string-array resources, and each row is a freshly inflated view whose radio button is checked
 * when its position equals the stored selection.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * アイテムのリストを表示させるためのAdapter
 */
public class DialogItemAdapter extends BaseAdapter {

    private Context context; //コンテキストをメンバ変数に設定
    private String[] items; //アイテムをメンバ変数に設定
    private int currentSelectedItem; //選択されたアイテムをメンバ変数に設定
    /**
     * Stays null when the three-argument constructor is used, and then getView leaves the info
     * text untouched.
     */
    private String[] descriptions = null;


    //コンストラクタ
    public DialogItemAdapter(Context context, int currentSelectedItem, int itemsId) {
        this.context = context;
        this.items = context.getResources().getStringArray(itemsId);
        this.currentSelectedItem = currentSelectedItem;
    }

    /**
     * Descriptions are read by the same position as items, so this array needs at least as many
     * entries as items, or getView throws for the extra rows.
     */
    public DialogItemAdapter(Context context, int currentSelectedItem, int itemsId , int descriptionsId) {
        this.context = context;
        this.items = context.getResources().getStringArray(itemsId);
        this.currentSelectedItem = currentSelectedItem;
        this.descriptions = context.getResources().getStringArray(descriptionsId);
    }

    @Override
    public int getCount() {
        //データの総数
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        //指定した位置のデータを返す
        return items[position];
    }

    public void setSelectedItem(int selectedItem) {
        //選択されたアイテムを変更する
        this.currentSelectedItem = selectedItem;
        // Without this call the list would keep showing the old check mark until its rows happen
        // to be redrawn.
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        //指定した位置のIDを返す
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialogitemview, null);
        //表示させるテキストと選択用ラジオボタン
        TextView textview = (TextView) view.findViewById(R.id.dialogitemtextview);
        RadioButton rb = (RadioButton) view.findViewById(R.id.dialogitemradiobutton);
        TextView infotextview = (TextView) view.findViewById(R.id.infotext);
        rb.setButtonDrawable(android.R.drawable.btn_radio);
        // Only the matching row is checked; a selection of -1 or one past the end checks no row.
        if (position == currentSelectedItem) {
            rb.setChecked(true);
        }

        textview.setText(items[position]);

        if(descriptions != null) {
            infotextview.setText(descriptions[position]);
            infotextview.setVisibility(View.VISIBLE);
        }


        return view;
    }

}
