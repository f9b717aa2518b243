package com.qualario.pigame;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int back_b=0x7f020000;
        public static int back_button=0x7f020001;
        public static int back_clicked=0x7f020002;
        public static int banner=0x7f020003;
        public static int bar=0x7f020004;
        public static int close=0x7f020005;
        public static int facebook_icon=0x7f020006;
        public static int icon=0x7f020007;
        public static int icon_global=0x7f020008;
        public static int icon_launcher_36x36=0x7f020009;
        public static int icon_launcher_42x42=0x7f02000a;
        public static int icon_launcher_72x72=0x7f02000b;
        public static int loading=0x7f02000c;
        public static int loading_default=0x7f02000d;
        public static int news=0x7f02000e;
    }
    public static final class layout {
        public static int downloader=0x7f030000;
        public static int downloader_title=0x7f030001;
        public static int drmview=0x7f030002;
        public static int main=0x7f030003;
        public static int news_main=0x7f030004;
    }
    public static final class anim {
        public static int alpha=0x7f040000;
        public static int slide_down=0x7f040001;
        public static int slide_up=0x7f040002;
    }
    public static final class menu {
        public static int main=0x7f070000;
    }
    public static final class id {
        public static int CertifiCancel=0x7f080010;
        public static int CertifiYes=0x7f08000f;
        public static int CertificationFrame=0x7f08000c;
        public static int ConfirmOk=0x7f08001a;
        public static int FrameAdWhirl=0x7f080021;
        public static int FrameNews=0x7f08001d;
        public static int SmsCancel=0x7f080017;
        public static int SmsYes=0x7f080016;
        public static int button_cancle=0x7f080020;
        public static int button_go=0x7f08001e;
        public static int button_news=0x7f08001f;
        public static int cancel=0x7f080004;
        public static int certifiConfirmLayout=0x7f080018;
        public static int certifiConfirmText=0x7f080019;
        public static int certifiSelectLayout=0x7f08000d;
        public static int certificationText=0x7f08000e;
        public static int closeCancel=0x7f080014;
        public static int closeYes=0x7f080013;
        public static int customText=0x7f080000;
        public static int defaultImg=0x7f08001c;
        public static int drmFrame=0x7f08000b;
        public static int drm_progress=0x01010000;
        public static int flayout=0x7f08001b;
        public static int gameCloseLayout=0x7f080011;
        public static int gameCloseText=0x7f080012;
        public static int imageView1=0x7f080007;
        public static int linearLayout1=0x7f080005;
        public static int loading_indicator=0x7f08000a;
        public static int menu_main_download_again=0x7f080022;
        public static int progress=0x7f080001;
        public static int screen=0x7f080008;
        public static int smsSelectLayout=0x7f080015;
        public static int start=0x7f080003;
        public static int textView1=0x7f080006;
        public static int time_remaining=0x7f080002;
        public static int title_text=0x7f080009;
    }
    public static final class string {
        public static int app_name=0x7f060009;
        public static int download_activity_cancel=0x7f06000f;
        public static int download_activity_connecting=0x7f06000c;
        public static int download_activity_download_stopped=0x7f060018;
        public static int download_activity_please_wait=0x7f06000d;
        public static int download_activity_progress=0x7f060010;
        public static int download_activity_quit=0x7f06001a;
        public static int download_activity_retry=0x7f060019;
        public static int download_activity_start=0x7f06000b;
        public static int download_activity_time_remaining=0x7f060012;
        public static int download_activity_time_remaining_days=0x7f060017;
        public static int download_activity_time_remaining_hours=0x7f060016;
        public static int download_activity_time_remaining_minutes=0x7f060014;
        public static int download_activity_time_remaining_seconds=0x7f060015;
        public static int download_activity_time_remaining_unknown=0x7f060013;
        public static int download_activity_title=0x7f06000e;
        public static int download_activity_verifying=0x7f060011;
        public static int download_again=0x7f06000a;
        public static int gc_cancel=0x7f060003;
        public static int gc_certification=0x7f060004;
        public static int gc_close=0x7f060007;
        public static int gc_no=0x7f060000;
        public static int gc_ok=0x7f060002;
        public static int gc_sms=0x7f060006;
        public static int gc_start=0x7f060005;
        public static int gc_yes=0x7f060001;
        public static int success=0x7f060008;
    }
    public static final class raw {
        public static int assets=0x7f050000;
        public static int resolution_list=0x7f050001;
    }
}
