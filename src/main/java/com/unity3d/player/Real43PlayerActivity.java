/*
 * Resumes the Unity player right after each onPause or onStop whenever
 * SessionKeepService.keepPlayer() reports that the session must stay live.
 */
package com.unity3d.player;

import com.dorlanex.session.SessionKeepService;

// 游戏 Activity：切到后台时若会话服务仍需保持，则在 onPause/onStop 之后恢复 Unity Player。
public class Real43PlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onPause() {
        super.onPause();
        keep();
    }

    @Override
    protected void onStop() {
        super.onStop();
        keep();
    }

    private void keep() {
        if (SessionKeepService.keepPlayer())
            mUnityPlayer.resume();
    }
}
