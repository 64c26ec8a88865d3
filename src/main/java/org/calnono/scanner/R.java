package org.calnono.scanner;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f050035;
    public static int colorPrimaryDark = 0x7f050036;
    public static int iconBackground = 0x7f05007c;
    public static int splashscreen_background = 0x7f050324;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700c3;
    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 0x7f07010e;
    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 0x7f07010f;
    public static int node_modules_reactnativeratings_dist_images_bell = 0x7f070110;
    public static int node_modules_reactnativeratings_dist_images_heart = 0x7f070111;
    public static int node_modules_reactnativeratings_dist_images_rocket = 0x7f070112;
    public static int node_modules_reactnativeratings_dist_images_star = 0x7f070113;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f070114;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f070115;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f070116;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f070117;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f070118;
    public static int rn_edit_text_material = 0x7f070133;
    public static int splashscreen_logo = 0x7f070135;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0044;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110000;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110002;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f110008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f110009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f11000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f11000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110013;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;
    public static int expo_runtime_version = 0x7f120083;
    public static int expo_splash_screen_resize_mode = 0x7f120084;
    public static int expo_splash_screen_status_bar_translucent = 0x7f120085;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f13025f;
  }
}
