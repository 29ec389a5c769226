package org.valnobex.controller;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    public static final class raw {
        public static int game_over = 0x7f080000;

        private raw() {}
    }

    public static final class string {
        public static int add_clip = 0x7f090000;

        public static int address = 0x7f090001;

        public static int app_name = 0x7f090003;

        public static int apply_duration = 0x7f090004;

        public static int apply_effects = 0x7f090005;

        public static int apply_sta = 0x7f090006;

        public static int both = 0x7f090007;

        public static int brightness = 0x7f090008;

        public static int brush_level = 0x7f090009;

        public static int capabilities = 0x7f090011;

        public static int circle = 0x7f090012;

        public static int clear = 0x7f090013;

        public static int clip_number = 0x7f090014;

        public static int compile_action = 0x7f090017;

        public static int confirm_action = 0x7f090018;

        public static int connect = 0x7f090019;

        public static int connected = 0x7f09001a;

        public static int connection_failed = 0x7f09001b;

        public static int content_id = 0x7f09001c;

        public static int copy_action = 0x7f09001d;

        public static int copy_editor = 0x7f090100;

        public static int delete_action = 0x7f090020;

        public static int demo = 0x7f090021;

        public static int demo_lamp = 0x7f090022;

        public static int devices = 0x7f090023;

        public static int diagnostics = 0x7f090024;

        public static int difficulty = 0x7f090025;

        public static int direct_connection = 0x7f090026;

        public static int direct_instructions = 0x7f090027;

        public static int disassemble = 0x7f090107;

        public static int disconnect = 0x7f090028;

        public static int dismiss = 0x7f090029;

        public static int down = 0x7f09002a;

        public static int draw = 0x7f09002b;

        public static int duplicate = 0x7f09002d;

        public static int duration_ms = 0x7f09002e;

        public static int editable_matrix = 0x7f09002f;

        public static int editor = 0x7f090030;

        public static int erase = 0x7f090031;

        public static int example = 0x7f090032;

        public static int execute_lamp = 0x7f090033;

        public static int export_animation = 0x7f090108;

        public static int export_json = 0x7f090034;

        public static int export_omb = 0x7f090035;

        public static int export_oml = 0x7f090036;

        public static int export_png = 0x7f090037;

        public static int fade_out = 0x7f090038;

        public static int fill = 0x7f090039;

        public static int firmware_version = 0x7f09003a;

        public static int flip = 0x7f09003b;

        public static int flip_vertical = 0x7f09003c;

        public static int forget = 0x7f09003d;

        public static int format = 0x7f090109;

        public static int generate_oml = 0x7f09003e;

        public static int import_animation = 0x7f09010a;

        public static int import_image = 0x7f09003f;

        public static int import_omb = 0x7f090040;

        public static int import_playlist = 0x7f090041;

        public static int import_sound = 0x7f090042;

        public static int import_source = 0x7f090043;

        public static int init_storage = 0x7f090046;

        public static int init_warning = 0x7f090047;

        public static int inspector_empty = 0x7f090101;

        public static int instructions = 0x7f090048;

        public static int invalid_address = 0x7f090049;

        public static int invalid_response = 0x7f09004a;

        public static int invalid_token = 0x7f09004b;

        public static int invert = 0x7f09004c;

        public static int known_devices = 0x7f09004d;

        public static int lamp = 0x7f09004e;

        public static int lamp_preview = 0x7f09004f;

        public static int left = 0x7f090050;

        public static int library = 0x7f090051;

        public static int light_theme = 0x7f090052;

        public static int line = 0x7f090053;

        public static int load_current = 0x7f090054;

        public static int load_editor = 0x7f090055;

        public static int local_programs = 0x7f090056;

        public static int loop_frames = 0x7f090057;

        public static int melody_notes = 0x7f090091;

        public static int metrics = 0x7f090092;

        public static int minify = 0x7f09010b;

        public static int move_left = 0x7f090093;

        public static int move_right = 0x7f090094;

        public static int network_ssid = 0x7f090102;

        public static int network_sta = 0x7f090096;

        public static int network_state = 0x7f090097;

        public static int next = 0x7f090103;

        public static int no_lamp = 0x7f090098;

        public static int no_wifi_route = 0x7f090099;

        public static int note_duration = 0x7f09009b;

        public static int note_frequency = 0x7f09009c;

        public static int offline = 0x7f09009d;

        public static int omb_versions = 0x7f09009e;

        public static int oml = 0x7f09009f;

        public static int oml_help = 0x7f0900a0;

        public static int oml_source = 0x7f0900a1;

        public static int onion_skin = 0x7f0900a2;

        public static int open_wifi = 0x7f0900a3;

        public static int optimize = 0x7f0900a4;

        public static int password = 0x7f0900a5;

        public static int paste_action = 0x7f0900a6;

        public static int pause_action = 0x7f0900a7;

        public static int play = 0x7f090104;

        public static int play_saved_playlist = 0x7f0900a8;

        public static int playlist = 0x7f0900a9;

        public static int playlist_ids = 0x7f0900aa;

        public static int playlist_repeat = 0x7f0900ab;

        public static int power = 0x7f0900ac;

        public static int previous = 0x7f090105;

        public static int rectangle = 0x7f0900af;

        public static int redo = 0x7f0900b0;

        public static int refresh_lamp = 0x7f0900b1;

        public static int replace_source = 0x7f0900b2;

        public static int replace_source_text = 0x7f090106;

        public static int restart = 0x7f0900b3;

        public static int resume_action = 0x7f0900b4;

        public static int right = 0x7f0900b5;

        public static int rotate = 0x7f0900b6;

        public static int runtime_state = 0x7f0900b7;

        public static int save_image_lamp = 0x7f0900b8;

        public static int save_local = 0x7f0900b9;

        public static int save_playlist = 0x7f0900ba;

        public static int save_sound_lamp = 0x7f0900bb;

        public static int select_device = 0x7f0900bc;

        public static int send_preview = 0x7f0900be;

        public static int shapes = 0x7f0900bf;

        public static int shift_down = 0x7f0900c0;

        public static int shift_left = 0x7f0900c1;

        public static int shift_right = 0x7f0900c2;

        public static int shift_up = 0x7f0900c3;

        public static int sim_details = 0x7f0900c4;

        public static int simulator = 0x7f0900c5;

        public static int snake = 0x7f0900c6;

        public static int snake_lost = 0x7f0900c7;

        public static int snake_score = 0x7f0900c8;

        public static int snake_speed = 0x7f0900c9;

        public static int snake_won = 0x7f0900ca;

        public static int solid = 0x7f0900cb;

        public static int sound_test = 0x7f0900cc;

        public static int source_metrics = 0x7f0900cd;

        public static int start_demo = 0x7f0900ce;

        public static int step_frame = 0x7f0900d3;

        public static int stop_action = 0x7f0900d4;

        public static int storage_failed = 0x7f0900d5;

        public static int stored_programs = 0x7f0900d6;

        public static int stream_metrics = 0x7f0900d7;

        public static int stream_start = 0x7f0900d8;

        public static int stream_stop = 0x7f0900d9;

        public static int studio = 0x7f0900da;

        public static int temporary_preview = 0x7f0900de;

        public static int timeline = 0x7f0900df;

        public static int timeline_metrics = 0x7f0900e0;

        public static int token = 0x7f0900e1;

        public static int token_rejected = 0x7f0900e2;

        public static int undo = 0x7f0900e5;

        public static int up = 0x7f0900e6;

        public static int upload_program = 0x7f0900e7;

        public static int use_editor = 0x7f0900e8;

        public static int validate_omb = 0x7f0900e9;

        public static int wifi_access_point = 0x7f0900ea;

        public static int wifi_address_clients = 0x7f0900eb;

        public static int wifi_ap_fallback = 0x7f0900ec;

        public static int wifi_button_hint = 0x7f0900ed;

        public static int wifi_disable = 0x7f0900ee;

        public static int wifi_disable_confirmation = 0x7f0900ef;

        public static int wifi_disabled_message = 0x7f0900f0;

        public static int wifi_radio_off = 0x7f0900f1;

        public static int wifi_router_connected = 0x7f0900f2;

        public static int wifi_router_connecting = 0x7f0900f3;

        public static int wrong_device = 0x7f0900f4;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        public static int network_security_config = 0x7f0c0001;

        private xml() {}
    }
}
