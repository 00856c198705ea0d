/*
 * A compound view that inflates an icon-plus-label layout into itself and switches it between an
 * enabled and a disabled look for a home or a back button. Both setters pick the enabled or
 * disabled drawable, set the label text and colour, hide or show the two children, and set the
 * enabled state on the given button.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Imagebt extends LinearLayout {
	private ImageView m_iv;
	private TextView m_tv;
	
	/**
	 * Only the attribute constructor inflates the layout; an instance made here has no child
	 * views, so the setters need an instance built from XML.
	 */
	public Imagebt (Context context)
	{
		super(context);
	}
	public Imagebt (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.folders_button_item,this,true);

		m_iv =(ImageView) findViewById(R.id.folders_view_item_image);
		m_tv =(TextView) findViewById(R.id.folders_view_item_text);
	}

	/**
	 * When disabled, icon and label become INVISIBLE, so they keep their space; the enabled state
	 * goes to butt, which may be a different Imagebt from this one.
	 */
	public void setHomeButtonEnable (boolean enabled, String str, Imagebt butt)
	{
		if(true == enabled)
			m_iv.setImageResource(R.drawable.btn_home_enable);
		else
			m_iv.setImageResource(R.drawable.btn_home_disable);

		if(true == enabled)
		{
			m_tv.setTextColor(getResources().getColor(R.color.title_text_black));
			m_tv.setText(str);
			m_iv.setVisibility(View.VISIBLE);
			m_tv.setVisibility(View.VISIBLE);
		}
		else
		{
			m_tv.setTextColor(Color.GRAY);
			m_tv.setText(str);
			m_iv.setVisibility(View.INVISIBLE);
			m_tv.setVisibility(View.INVISIBLE);
		}

		butt.setEnabled(enabled);
	}

    public void setBackButtonEnable (boolean enabled, String str, Imagebt butt)
    {
        if(true == enabled)
			m_iv.setImageResource(R.drawable.btn_back_enable);
        else
			m_iv.setImageResource(R.drawable.btn_back_disable);

        if(true == enabled)
        {
            m_tv.setTextColor(getResources().getColor(R.color.title_text_black));
            m_tv.setText(str);
            m_iv.setVisibility(View.VISIBLE);
            m_tv.setVisibility(View.VISIBLE);
        }
        else
        {
            m_tv.setTextColor(Color.GRAY);
            m_tv.setText(str);
            m_iv.setVisibility(View.INVISIBLE);
            m_tv.setVisibility(View.INVISIBLE);
        }

        butt.setEnabled(enabled);
    }
}
