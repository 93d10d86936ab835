package com.galsavik.pilotguard;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int arrest_all_fields_required = 2131296258;
        public static int arrest_failed = 2131296259;
        public static int arrest_report_button = 2131296260;
        public static int arrest_report_subtitle = 2131296261;
        public static int arrest_report_title = 2131296262;
        public static int arrest_submit_button = 2131296263;
        public static int arrest_submitting_report = 2131296264;
        public static int arrest_success = 2131296265;
        public static int arrest_uploading_video = 2131296266;
        public static int back_button = 2131296267;
        public static int backend_arrest_endpoint = 2131296268;
        public static int backend_finalize_upload_endpoint = 2131296269;
        public static int backend_incident_endpoint = 2131296270;
        public static int backend_latest_version_endpoint = 2131296271;
        public static int backend_pairing_endpoint = 2131296272;
        public static int backend_report_status_endpoint = 2131296273;
        public static int backend_upload_endpoint = 2131296274;
        public static int backend_validate_session_endpoint = 2131296275;
        public static int company_label = 2131296285;
        public static int configure_pairing_endpoint = 2131296286;
        public static int configure_upload_endpoint = 2131296287;
        public static int device_label = 2131296290;
        public static int device_label_input_label = 2131296291;
        public static int file_section_title = 2131296293;
        public static int file_upload_done = 2131296294;
        public static int file_upload_failed_label = 2131296295;
        public static int file_upload_finalizing = 2131296296;
        public static int file_upload_progress = 2131296297;
        public static int finalizing_upload = 2131296298;
        public static int flight_date_label = 2131296299;
        public static int incident_all_fields_required = 2131296301;
        public static int incident_description_label = 2131296302;
        public static int incident_failed = 2131296303;
        public static int incident_report_button = 2131296304;
        public static int incident_report_subtitle = 2131296305;
        public static int incident_report_title = 2131296306;
        public static int incident_submit_button = 2131296307;
        public static int incident_submitting_report = 2131296308;
        public static int incident_success = 2131296309;
        public static int incident_uploading_video = 2131296310;
        public static int metadata_required = 2131296369;
        public static int mission_name_label = 2131296370;
        public static int multi_files_selected = 2131296371;
        public static int next_button = 2131296373;
        public static int no_file_selected = 2131296374;
        public static int notes_label = 2131296376;
        public static int pair_device = 2131296377;
        public static int paired_status = 2131296378;
        public static int pairing_code_label = 2131296379;
        public static int pairing_code_required = 2131296380;
        public static int pairing_failed = 2131296381;
        public static int pairing_invalid_response = 2131296382;
        public static int pairing_success = 2131296383;
        public static int pilot_name_label = 2131296384;
        public static int screen_subtitle = 2131296387;
        public static int screen_title = 2131296388;
        public static int select_recording = 2131296389;
        public static int select_recordings = 2131296390;
        public static int selected_file = 2131296392;
        public static int selected_size = 2131296393;
        public static int session_revoked_repair = 2131296394;
        public static int upload_auth_hint = 2131296404;
        public static int upload_button = 2131296405;
        public static int upload_endpoint = 2131296406;
        public static int upload_failed = 2131296407;
        public static int upload_idle = 2131296408;
        public static int upload_progress_percent = 2131296409;
        public static int upload_subtitle = 2131296410;
        public static int upload_success = 2131296411;
        public static int upload_success_no_job = 2131296412;
        public static int upload_title = 2131296413;
        public static int uploading = 2131296414;
        public static int uploading_recording_title = 2131296415;
        public static int uploads_complete = 2131296416;
        public static int uploads_partial = 2131296417;
        public static int validating_session = 2131296418;
    }

    public static final class style {
        private style() {}
        public static int Theme_PilotGuardian = 2131361802;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
    }
}
