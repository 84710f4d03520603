package com.misalia.enterprise.merck.virtuallab;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class styleable {
        /** Attributes that can be used with a TintableImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #TintableImageView_tint com.misalia.enterprise.merck.virtuallab:tint}</code></td><td></td></tr>
           </table>
           @see #TintableImageView_tint
         */
        public static final int[] TintableImageView = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.misalia.enterprise.merck.virtuallab.R.attr#tint}
          attribute's value can be found in the {@link #TintableImageView} array.
          @attr name com.misalia.enterprise.merck.virtuallab:tint
        */
        public static final int TintableImageView_tint = 0;
    };
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int BackgroundButton=0x7f070002;
        public static final int BorderlessButton=0x7f070003;
        public static final int Button=0x7f070004;
        public static final int CustomTextAppearance=0x7f070018;
        public static final int DialogLeftButton=0x7f070005;
        public static final int DialogRightButton=0x7f070006;
        public static final int DownloadLayoutSpacing=0x7f070007;
        public static final int HeaderText=0x7f070008;
        public static final int HeaderTextWithoutMarginTop=0x7f070009;
        public static final int Image=0x7f07000a;
        public static final int LayoutSpacing=0x7f07000b;
        public static final int LayoutSpacingDownloadDialog=0x7f07000c;
        public static final int Listview=0x7f07000d;
        public static final int NavigationButton=0x7f07000e;
        public static final int ProgressTextWithoutMargins=0x7f07000f;
        public static final int Spacing=0x7f070010;
        public static final int SpacingWithoutMarginRight=0x7f070011;
        public static final int SpacingWithoutMarginTop=0x7f070012;
        public static final int Text=0x7f070013;
        public static final int TextWithoutMarginTop=0x7f070014;
        public static final int TitleHeaderText=0x7f070015;
        public static final int TitleInsideDialogText=0x7f070016;
        public static final int TitleText=0x7f070017;
    };
    public static final class string {
        public static final int actionview_dialog_message=0x7f060000;
        public static final int actionview_dialog_title=0x7f060001;
        public static final int additional_label=0x7f060002;
        public static final int app_name=0x7f060003;
        public static final int applicationId=0x7f060004;
        public static final int back_label=0x7f060005;
        public static final int baseUrl=0x7f060006;
        public static final int check_update_label=0x7f060007;
        public static final int close_label=0x7f060008;
        public static final int content_download_label=0x7f060009;
        public static final int content_label=0x7f06000a;
        public static final int content_manager_label=0x7f06000b;
        public static final int content_settings_label=0x7f06000c;
        public static final int content_types_details=0x7f06000d;
        public static final int content_types_label=0x7f06000e;
        public static final int currentDir=0x7f06000f;
        public static final int delete_label=0x7f060010;
        public static final int done_label=0x7f060011;
        public static final int download_abort_dialog_message=0x7f060012;
        public static final int download_abort_dialog_title=0x7f060013;
        public static final int download_dialog_message=0x7f060014;
        public static final int download_dialog_title=0x7f060015;
        public static final int download_error_dialog_message=0x7f060016;
        public static final int download_error_dialog_title=0x7f060017;
        public static final int download_error_fail_not_found=0x7f060018;
        public static final int download_error_progress_failed=0x7f060019;
        public static final int download_label=0x7f06001a;
        public static final int download_monitor_label=0x7f06001b;
        public static final int empty_label=0x7f06001c;
        public static final int fileListUrl=0x7f06001d;
        public static final int filelist_error_dialog_message=0x7f06001e;
        public static final int filelist_error_dialog_title=0x7f06001f;
        public static final int forward_label=0x7f060020;
        public static final int indexParameter=0x7f060021;
        public static final int initial_content_details=0x7f060022;
        public static final int initial_content_download_label=0x7f060023;
        public static final int initial_content_label=0x7f060024;
        public static final int initial_content_manager_label=0x7f060025;
        public static final int initial_download_monitor_label=0x7f060026;
        public static final int next_label=0x7f060027;
        public static final int not_connected_details=0x7f060028;
        public static final int not_connected_initial_details=0x7f060029;
        public static final int not_connected_label=0x7f06002a;
        public static final int not_connected_updates=0x7f06002b;
        public static final int onthefly_dialog_message=0x7f06002c;
        public static final int onthefly_dialog_title=0x7f06002d;
        public static final int package_not_available_label=0x7f06002e;
        public static final int prev_label=0x7f06002f;
        public static final int reload_label=0x7f060030;
        public static final int retry_label=0x7f060031;
        public static final int settings_label=0x7f060032;
        public static final int stop_label=0x7f060033;
        public static final int tempDir=0x7f060034;
        public static final int update_content_new_details=0x7f060035;
        public static final int update_content_new_details_additional=0x7f060036;
        public static final int update_content_new_label=0x7f060037;
        public static final int update_content_up_to_date_details=0x7f060038;
        public static final int update_content_up_to_date_label=0x7f060039;
        public static final int visuals_not_available_details=0x7f06003a;
        public static final int visuals_not_available_label=0x7f06003b;
    };
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int checkbox=0x7f030001;
        public static final int dialog_fragment_sync_manager=0x7f030002;
        public static final int download_list_item=0x7f030003;
        public static final int fragment_download=0x7f030004;
        public static final int fragment_not_connected=0x7f030005;
        public static final int fragment_select_categories=0x7f030006;
        public static final int fragment_update_content=0x7f030007;
        public static final int splash=0x7f030008;
    };
    public static final class id {
        public static final int additional_checkbox_layout=0x7f08002e;
        public static final int additional_layout=0x7f08002c;
        public static final int additional_text=0x7f08002d;
        public static final int back_button=0x7f080000;
        public static final int category_image=0x7f080026;
        public static final int check_update_image=0x7f08001d;
        public static final int check_update_image1_loader1=0x7f080011;
        public static final int check_update_image1_loader2=0x7f080012;
        public static final int check_update_image2_loader1=0x7f080013;
        public static final int check_update_image2_loader2=0x7f080014;
        public static final int check_update_label=0x7f080015;
        public static final int checkbox=0x7f080008;
        public static final int checkbox_layout=0x7f080029;
        public static final int close_button=0x7f08000d;
        public static final int container=0x7f080006;
        public static final int content_button=0x7f080004;
        public static final int content_details_additional_text=0x7f08002b;
        public static final int content_details_text=0x7f080028;
        public static final int content_download_text=0x7f08001e;
        public static final int content_image=0x7f080005;
        public static final int content_label_text=0x7f080027;
        public static final int download_progress=0x7f080020;
        public static final int download_progress_listview=0x7f080021;
        public static final int failed_txt=0x7f08001c;
        public static final int forward_button=0x7f080001;
        public static final int inside_dialog=0x7f08000e;
        public static final int layout_checkupdate=0x7f080010;
        public static final int layout_container=0x7f08000f;
        public static final int layout_footer=0x7f080017;
        public static final int layout_header=0x7f08000b;
        public static final int name=0x7f08001a;
        public static final int navigation_bar=0x7f080016;
        public static final int next_button=0x7f080019;
        public static final int not_connected_details_text=0x7f080025;
        public static final int not_connected_image=0x7f080022;
        public static final int not_connected_label_text=0x7f080024;
        public static final int not_connected_updates_text=0x7f080023;
        public static final int percentage=0x7f08001b;
        public static final int prev_button=0x7f080018;
        public static final int progress_bar=0x7f080003;
        public static final int reload_button=0x7f080002;
        public static final int remote_metadata_text=0x7f08001f;
        public static final int splash=0x7f08002f;
        public static final int splashscreen=0x7f080030;
        public static final int sync_manager=0x7f08000a;
        public static final int text_header_title=0x7f08000c;
        public static final int textview=0x7f080009;
        public static final int update_image=0x7f08002a;
        public static final int webView=0x7f080007;
    };
    public static final class drawable {
        public static final int btn_back=0x7f020000;
        public static final int btn_border=0x7f020001;
        public static final int btn_color=0x7f020002;
        public static final int btn_dialog_left=0x7f020003;
        public static final int btn_dialog_left_border=0x7f020004;
        public static final int btn_dialog_left_border_pressed=0x7f020005;
        public static final int btn_dialog_right=0x7f020006;
        public static final int btn_dialog_right_border=0x7f020007;
        public static final int btn_dialog_right_border_pressed=0x7f020008;
        public static final int btn_forward=0x7f020009;
        public static final int btn_magenta_color=0x7f02000a;
        public static final int btn_refresh=0x7f02000b;
        public static final int btn_right_color=0x7f02000c;
        public static final int cb=0x7f02000d;
        public static final int cb_checked=0x7f02000e;
        public static final int cb_dissabled=0x7f02000f;
        public static final int cb_unchecked=0x7f020010;
        public static final int cb_update=0x7f020011;
        public static final int ic_category=0x7f020012;
        public static final int ic_checked=0x7f020013;
        public static final int ic_launcher=0x7f020014;
        public static final int ic_notavailable=0x7f020015;
        public static final int ic_notcon=0x7f020016;
        public static final int ic_title_action=0x7f020017;
        public static final int ic_title_back=0x7f020018;
        public static final int ic_title_close=0x7f020019;
        public static final int ic_title_content=0x7f02001a;
        public static final int ic_title_content_pressed=0x7f02001b;
        public static final int ic_title_forward=0x7f02001c;
        public static final int ic_title_refresh=0x7f02001d;
        public static final int ic_update=0x7f02001e;
        public static final int ic_vibrant_m_magenta=0x7f02001f;
        public static final int img_border=0x7f020020;
        public static final int inside_dialog_border=0x7f020021;
        public static final int nav_btn_border=0x7f020022;
        public static final int nav_btn_border_pressed=0x7f020023;
        public static final int nav_btn_dialog=0x7f020024;
        public static final int nav_btn_text_color=0x7f020025;
        public static final int outside_dialog_border=0x7f020026;
        public static final int progress_bar=0x7f020027;
        public static final int splash=0x7f020028;
        public static final int vibrant_m_large_mask1=0x7f020029;
        public static final int vibrant_m_large_mask1_magenta=0x7f02002a;
        public static final int vibrant_m_large_mask1_yellow=0x7f02002b;
        public static final int vibrant_m_large_mask2=0x7f02002c;
        public static final int vibrant_m_large_mask2_cyan=0x7f02002d;
        public static final int vibrant_m_large_mask2_green=0x7f02002e;
        public static final int vibrant_m_medium_mask1=0x7f02002f;
        public static final int vibrant_m_medium_mask1_magenta=0x7f020030;
        public static final int vibrant_m_medium_mask1_yellow=0x7f020031;
        public static final int vibrant_m_medium_mask2=0x7f020032;
        public static final int vibrant_m_medium_mask2_cyan=0x7f020033;
        public static final int vibrant_m_medium_mask2_green=0x7f020034;
    };
    public static final class dimen {
        public static final int button_text_size=0x7f050000;
        public static final int dialog_height=0x7f050001;
        public static final int dialog_width=0x7f050002;
        public static final int header_text_size=0x7f050003;
        public static final int inside_dialog_text_size=0x7f050004;
        public static final int main_text_size=0x7f050005;
        public static final int nav_button_text_size=0x7f050006;
        public static final int small_text_size=0x7f050007;
        public static final int title_checkbox_text_size=0x7f050008;
        public static final int title_header_text_size=0x7f050009;
    };
    public static final class color {
        public static final int background_color=0x7f040000;
        public static final int big_header_text_color=0x7f040001;
        public static final int btn_nav_tint_drawable=0x7f040011;
        public static final int button_background=0x7f040002;
        public static final int button_color=0x7f040003;
        public static final int button_left_pressed_color=0x7f040004;
        public static final int button_nav_color=0x7f040005;
        public static final int button_pressed_color=0x7f040006;
        public static final int button_right_pressed_color=0x7f040007;
        public static final int dialog_left_button_color=0x7f040008;
        public static final int dialog_title_text_color=0x7f040009;
        public static final int magenta_tint_color=0x7f04000a;
        public static final int main_text_color=0x7f04000b;
        public static final int manager_initial_background_color=0x7f04000c;
        public static final int navbar_background_color=0x7f04000d;
        public static final int progress_background_color=0x7f04000e;
        public static final int progress_error_color=0x7f04000f;
        public static final int separator_line_color=0x7f040010;
    };
    public static final class attr {
        public static final int tint=0x7f010000;
    };
}
