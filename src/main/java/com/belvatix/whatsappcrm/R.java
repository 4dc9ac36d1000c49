package com.belvatix.whatsappcrm;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230890;
    public static int ic_launcher_foreground = 2131230891;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230963;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230964;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230965;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230966;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230967;
    public static int rn_edit_text_material = 2131230985;
    public static int src_assets_auth_loginillustration = 2131230987;
    public static int src_assets_auth_wglyph = 2131230988;
    public static int src_assets_auth_wordmark = 2131230989;
    public static int src_assets_empty_chats = 2131230990;
    public static int src_assets_empty_lists = 2131230991;
    public static int src_assets_empty_mass = 2131230992;
    public static int src_assets_logo = 2131230993;
    public static int widget_boton = 2131230997;
    public static int widget_fondo = 2131230998;
    public static int widget_fondo_oscuro = 2131230999;
    public static int widget_insignia = 2131231000;
    public static int widget_preview = 2131231001;
    public static int widget_retrato_fondo = 2131231002;
  }

  public static final class id {
    private id() {}

    public static int widget_acciones = 2131296825;
    public static int widget_anterior = 2131296826;
    public static int widget_barras = 2131296827;
    public static int widget_contador = 2131296828;
    public static int widget_de = 2131296829;
    public static int widget_estado_etiqueta = 2131296830;
    public static int widget_hora = 2131296831;
    public static int widget_hora_etiqueta = 2131296832;
    public static int widget_insignia = 2131296833;
    public static int widget_marca = 2131296834;
    public static int widget_mensaje = 2131296835;
    public static int widget_pasajero = 2131296836;
    public static int widget_refrescar = 2131296837;
    public static int widget_responder = 2131296838;
    public static int widget_retrato = 2131296839;
    public static int widget_retrato_1 = 2131296840;
    public static int widget_retrato_2 = 2131296841;
    public static int widget_retrato_3 = 2131296842;
    public static int widget_retrato_4 = 2131296843;
    public static int widget_retrato_5 = 2131296844;
    public static int widget_retrato_6 = 2131296845;
    public static int widget_separador = 2131296846;
    public static int widget_siguiente = 2131296847;
    public static int widget_sin_leer = 2131296848;
    public static int widget_talon = 2131296849;
    public static int widget_tarjeta = 2131296850;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class layout {
    private layout() {}

    public static int widget_pase = 2131492991;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131755009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
    public static int default_web_client_id = 2131820649;
    public static int gcm_defaultSenderId = 2131820663;
    public static int google_api_key = 2131820667;
    public static int google_app_id = 2131820668;
    public static int google_crash_reporting_api_key = 2131820669;
    public static int google_storage_bucket = 2131820670;
    public static int project_id = 2131820798;
    public static int react_native_dev_server_ip = 2131820800;
    public static int widget_descripcion = 2131820822;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
    public static int DialogoWidget = 2131886380;
  }

  public static final class xml {
    private xml() {}

    public static int wamy_widget_info = 2132017158;
  }
}
