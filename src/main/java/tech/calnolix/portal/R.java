package tech.calnolix.portal;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static int anima_logo = 0x7F040000;
		public static int anima_portrait_alex = 0x7F040001;
		public static int anima_portrait_atelier_astree = 0x7F040002;
		public static int anima_portrait_atelier_axiome = 0x7F040003;
		public static int anima_portrait_atelier_azur = 0x7F040004;
		public static int anima_portrait_atelier_cendre = 0x7F040005;
		public static int anima_portrait_atelier_halcyon = 0x7F040006;
		public static int anima_portrait_atelier_hanabi = 0x7F040007;
		public static int anima_portrait_atelier_helios = 0x7F040008;
		public static int anima_portrait_atelier_iridia = 0x7F040009;
		public static int anima_portrait_atelier_kumo = 0x7F04000A;
		public static int anima_portrait_atelier_minuit = 0x7F04000B;
		public static int anima_portrait_atelier_nacre = 0x7F04000C;
		public static int anima_portrait_atelier_opale = 0x7F04000D;
		public static int anima_portrait_atelier_orfeon = 0x7F04000E;
		public static int anima_portrait_atelier_palimpseste = 0x7F04000F;
		public static int anima_portrait_atelier_saphir = 0x7F040010;
		public static int anima_portrait_atelier_silex = 0x7F040011;
		public static int anima_portrait_atelier_solstice = 0x7F040012;
		public static int anima_portrait_atelier_tessera = 0x7F040013;
		public static int anima_portrait_atelier_valence = 0x7F040014;
		public static int anima_portrait_atelier_vesper = 0x7F040015;
		public static int anima_portrait_atlas = 0x7F040016;
		public static int anima_portrait_ava = 0x7F040017;
		public static int anima_portrait_code = 0x7F040018;
		public static int anima_portrait_echo = 0x7F040019;
		public static int anima_portrait_eli = 0x7F04001A;
		public static int anima_portrait_iris = 0x7F04001B;
		public static int anima_portrait_lyra = 0x7F04001C;
		public static int anima_portrait_manager_aurea = 0x7F04001D;
		public static int anima_portrait_manager_ceres = 0x7F04001E;
		public static int anima_portrait_manager_cobalt = 0x7F04001F;
		public static int anima_portrait_manager_vector = 0x7F040020;
		public static int anima_portrait_nova = 0x7F040021;
		public static int anima_portrait_orion = 0x7F040022;
		public static int anima_portrait_sage = 0x7F040023;
		public static int anima_portrait_sentinel = 0x7F040024;
		public static int anima_world = 0x7F040025;
		public static int brand = 0x7F040026;
		public static int launcher_art = 0x7F040027;
		public static int launcher_mark = 0x7F040028;
		public static int mail_back = 0x7F040029;
		public static int mail_clip = 0x7F04002A;
		public static int mail_draft = 0x7F04002C;
		public static int mail_down = 0x7F04002B;
		public static int mail_filter = 0x7F04002D;
		public static int mail_folder = 0x7F04002E;
		public static int mail_mail = 0x7F04002F;
		public static int mail_refresh = 0x7F040030;
		public static int mail_search = 0x7F040031;
		public static int mail_select = 0x7F040032;
		public static int mail_send = 0x7F040033;
		public static int mail_write = 0x7F040034;
		public static int notice = 0x7F040035;
		public static int voice_mic = 0x7F040042;
		public static int voice_speaker = 0x7F040043;
		public static int voice_stop = 0x7F040044;
	}
	public static final class font {
		private font() {}
		public static int mail_anton = 0x7F050000;
		public static int mail_barlow = 0x7F050001;
		public static int mail_barlow600 = 0x7F050002;
		public static int mail_marker = 0x7F050003;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f090000;
	}
	public static final class color {
		private color() {}
		public static int launcher_night = 0x7F020000;
	}
	public static final class style {
		private style() {}
		public static int Portal = 0x7F0B0000;
	}
	public static final class string {
		private string() {}
		public static int account_title = 0x7f0a0000;
		public static int close = 0x7f0a0001;
		public static int computer_update_required = 0x7f0a0002;
		public static int delivery_unknown = 0x7f0a0003;
		public static int dictation_failed = 0x7f0a0004;
		public static int dictation_ready = 0x7f0a0005;
		public static int dictation_recording = 0x7f0a0006;
		public static int dictation_starting = 0x7f0a0007;
		public static int dictation_transcribing = 0x7f0a0008;
		public static int dictation_unavailable = 0x7f0a0009;
		public static int message_delivered = 0x7f0a000a;
		public static int microphone_permission_denied = 0x7f0a000b;
		public static int network_error = 0x7f0a000c;
		public static int no_computers = 0x7f0a000d;
		public static int offline_computer = 0x7f0a000e;
		public static int request_pending = 0x7f0a000f;
		public static int section_empty = 0x7f0a0010;
		public static int session_expired = 0x7f0a0011;
		public static int stop_requested = 0x7f0a0013;
	}
	public static final class xml {
		private xml() {}
		public static int no_backup = 0x7F0D0000;
	}
}
