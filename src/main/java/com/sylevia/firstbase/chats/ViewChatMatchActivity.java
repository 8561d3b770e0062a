package com.sylevia.firstbase.chats;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.AbstractViewMatchActivity;

public class ViewChatMatchActivity extends AbstractViewMatchActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addView();
        
        // Flurry page view
        FlurryAgent.onPageView();
    }
    
    @Override
    protected void addConnectionView() {
        // No connection view on the chat match screen
    }
    
}
