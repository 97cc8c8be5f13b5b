package free.vpn.proxy.secure.openvpn3;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int allowed_vpn_apps_info = 2131951709;
        public static final int app_no_longer_exists = 2131951723;
        public static final int bits_per_second = 2131951781;
        public static final int building_configration = 2131951790;
        public static final int built_by = 2131951791;
        public static final int config_error_found = 2131951827;
        public static final int default_cipherlist_test = 2131951836;
        public static final int debug_build = 2131951833;
        public static final int disallowed_vpn_apps_info = 2131951844;
        public static final int dns_add_error = 2131951847;
        public static final int dns_server_info = 2131951848;
        public static final int error = 2131951869;
        public static final int gbits_per_second = 2131951900;
        public static final int ignore_multicast_route = 2131951919;
        public static final int info_from_server = 2131951920;
        public static final int ip_add_error = 2131951925;
        public static final int ip_looks_like_subnet = 2131951926;
        public static final int ip_not_cidr = 2131951927;
        public static final int kbits_per_second = 2131951932;
        public static final int last_openvpn_tun_config = 2131951936;
        public static final int local_ip_info = 2131952052;
        public static final int mbits_per_second = 2131952099;
        public static final int mobile_info = 2131952132;
        public static final int netstatus = 2131952228;
        public static final int no_allowed_app = 2131952230;
        public static final int no_error_found = 2131952232;
        public static final int no_vpn_support_image = 2131952235;
        public static final int notifcation_title = 2131952238;
        public static final int notifcation_title_notconnect = 2131952239;
        public static final int nought_alwayson_warning = 2131952243;
        public static final int official_build = 2131952244;
        public static final int official_o2build = 2131952245;
        public static final int opentun_no_ipaddr = 2131952255;
        public static final int password = 2131952256;
        public static final int permission_revoked = 2131952263;
        public static final int pw_request_dialog_prompt = 2131952275;
        public static final int pw_request_dialog_title = 2131952276;
        public static final int reread_log = 2131952285;
        public static final int route_not_cidr = 2131952286;
        public static final int route_not_netip = 2131952287;
        public static final int route_rejected = 2131952288;
        public static final int routes_debug = 2131952289;
        public static final int routes_info_excl = 2131952290;
        public static final int routes_info_incl = 2131952291;
        public static final int screenoff_pause = 2131952301;
        public static final int service_restarted = 2131952314;
        public static final int session_ipv4string = 2131952315;
        public static final int session_ipv6string = 2131952316;
        public static final int shortcut_profile_notfound = 2131952318;
        public static final int state_add_routes = 2131952330;
        public static final int state_assign_ip = 2131952331;
        public static final int state_auth = 2131952332;
        public static final int state_auth_failed = 2131952333;
        public static final int state_auth_pending = 2131952334;
        public static final int state_connected = 2131952335;
        public static final int state_connecting = 2131952336;
        public static final int state_disconnected = 2131952337;
        public static final int state_exiting = 2131952338;
        public static final int state_get_config = 2131952339;
        public static final int state_nonetwork = 2131952340;
        public static final int state_noprocess = 2131952341;
        public static final int state_reconnecting = 2131952342;
        public static final int state_resolve = 2131952343;
        public static final int state_screenoff = 2131952344;
        public static final int state_tcp_connect = 2131952345;
        public static final int state_user_vpn_password = 2131952346;
        public static final int state_user_vpn_password_cancelled = 2131952347;
        public static final int state_user_vpn_permission = 2131952348;
        public static final int state_user_vpn_permission_cancelled = 2131952349;
        public static final int state_userpause = 2131952350;
        public static final int state_wait = 2131952351;
        public static final int state_waitconnectretry = 2131952352;
        public static final int statusline_bytecount = 2131952354;
        public static final int tun_open_error = 2131952488;
        public static final int unhandled_exception = 2131952490;
        public static final int unhandled_exception_context = 2131952491;
        public static final int unknown_state = 2131952492;
        public static final int volume_byte = 2131952499;
        public static final int volume_gbyte = 2131952500;
        public static final int volume_kbyte = 2131952501;
        public static final int volume_mbyte = 2131952502;
        public static final int warn_no_dns = 2131952505;
        public static final int weakmd = 2131952507;

        private string() {
        }
    }
}
