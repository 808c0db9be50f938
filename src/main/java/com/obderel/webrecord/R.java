package com.obderel.webrecord;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f0500be;
        public static final int purple_500 = 0x7f0500bf;
        public static final int purple_700 = 0x7f0500c0;
        public static final int teal_200 = 0x7f0500ce;
        public static final int teal_700 = 0x7f0500cf;
        public static final int white = 0x7f0500d4;
    }

    public static final class drawable {
        private drawable() {}

        public static final int blue = 0x7f070058;
        public static final int blue_border = 0x7f070059;
        public static final int blue_radius = 0x7f07005a;
        public static final int ic_arr_right = 0x7f070068;
        public static final int ic_baseline_message_24 = 0x7f070069;
        public static final int ic_launcher_background = 0x7f07006c;
        public static final int ic_launcher_foreground = 0x7f07006d;
        public static final int ic_smallicon = 0x7f070072;
        public static final int message_radius = 0x7f07007d;
        public static final int orange_border = 0x7f070095;
        public static final int orange_radius = 0x7f070096;
        public static final int real_blue_border = 0x7f070097;
        public static final int smalllogo = 0x7f070098;
        public static final int video = 0x7f07009c;
        public static final int white_border = 0x7f07009d;
    }

    public static final class font {
        private font() {}

        public static final int font_awesome = 0x7f080000;
    }

    public static final class id {
        private id() {}

        public static final int AnswerButton = 0x7f090001;
        public static final int AvtorizationSubmitButton = 0x7f090002;
        public static final int ButtonText = 0x7f090005;
        public static final int CancelOrderButton = 0x7f090007;
        public static final int ConfirmOrderButton = 0x7f090008;
        public static final int DiscountCardImage = 0x7f090009;
        public static final int DiscountCardNumber = 0x7f09000a;
        public static final int DiscountCardSkidka = 0x7f09000b;
        public static final int DiscountHistoryCreated = 0x7f09000c;
        public static final int DiscountHistorySumma = 0x7f09000d;
        public static final int DiscountHistoryType = 0x7f09000e;
        public static final int DiscountText = 0x7f09000f;
        public static final int DownloadButton = 0x7f090010;
        public static final int ETopblock = 0x7f090011;
        public static final int EnterEmailTxt = 0x7f090012;
        public static final int EnterNameTxt = 0x7f090013;
        public static final int EnterPhoneblock = 0x7f090014;
        public static final int EnterSymbolsInputs = 0x7f090015;
        public static final int EnterSymbolsInputs2 = 0x7f090016;
        public static final int EnteredEmail = 0x7f090017;
        public static final int EnteredName = 0x7f090018;
        public static final int EnteredPhone = 0x7f090019;
        public static final int FinalRegistrationSubmitButton = 0x7f09001b;
        public static final int MainSearchField = 0x7f09001d;
        public static final int MessageListDate = 0x7f09001e;
        public static final int MessageListSender = 0x7f09001f;
        public static final int MessageListTitle = 0x7f090020;
        public static final int MessageSendText = 0x7f090021;
        public static final int Number_order = 0x7f090023;
        public static final int OpenVideoChat = 0x7f090024;
        public static final int OrderDate = 0x7f090025;
        public static final int OrderSpecialistName = 0x7f090026;
        public static final int OrderTime = 0x7f090027;
        public static final int OrderTypeText = 0x7f090028;
        public static final int PaymentButton = 0x7f090029;
        public static final int PoliCyText = 0x7f09002a;
        public static final int Policyblock = 0x7f09002b;
        public static final int ShowOrderFromMessage = 0x7f090031;
        public static final int ShowOutComing = 0x7f090032;
        public static final int SiteCountry = 0x7f090033;
        public static final int SiteSelect = 0x7f090034;
        public static final int SiteTitle = 0x7f090035;
        public static final int SpecialistName = 0x7f090036;
        public static final int Specializations = 0x7f090037;
        public static final int Symbol1 = 0x7f090038;
        public static final int Symbol2 = 0x7f090039;
        public static final int Symbol3 = 0x7f09003a;
        public static final int Symbol4 = 0x7f09003b;
        public static final int SymbolsSubmitButton = 0x7f09003c;
        public static final int SymbolsViewDesc = 0x7f09003d;
        public static final int bottblock = 0x7f090088;
        public static final int bottblock2 = 0x7f090089;
        public static final int client_data_title_txt = 0x7f09009e;
        public static final int confirmed_record_txt = 0x7f0900a4;
        public static final int current_date_txt = 0x7f0900ac;
        public static final int discounthistory_list = 0x7f0900c2;
        public static final int imageView1 = 0x7f0900f6;
        public static final int info_fields_txt = 0x7f0900f8;
        public static final int list_image = 0x7f090107;
        public static final int menuDiscountCard = 0x7f09011d;
        public static final int menuLogout = 0x7f09011e;
        public static final int menuNotifications = 0x7f09011f;
        public static final int menuOrders = 0x7f090120;
        public static final int menuSpecialists = 0x7f090121;
        public static final int message_desc = 0x7f090123;
        public static final int message_files = 0x7f090124;
        public static final int message_text = 0x7f090125;
        public static final int message_title = 0x7f090126;
        public static final int messages_listview = 0x7f090127;
        public static final int noDiscountHistory_txt = 0x7f09014f;
        public static final int nomessages_txt = 0x7f090151;
        public static final int noorders_txt = 0x7f090153;
        public static final int number_cabinet_txt = 0x7f090158;
        public static final int office_adress_txt = 0x7f09015a;
        public static final int office_name_txt = 0x7f09015b;
        public static final int ololo = 0x7f09015c;
        public static final int onlineDesc = 0x7f09015e;
        public static final int onlineblock = 0x7f09015f;
        public static final int orders_list = 0x7f090160;
        public static final int payment_status_txt = 0x7f09016c;
        public static final int policyChecker = 0x7f090170;
        public static final int progressBar = 0x7f090173;
        public static final int shipment_desc_txt = 0x7f090197;
        public static final int shipment_price_txt = 0x7f090198;
        public static final int shipment_title_txt = 0x7f090199;
        public static final int sites_list = 0x7f09019f;
        public static final int specialist_title_txt = 0x7f0901a8;
        public static final int specialists_listview = 0x7f0901a9;
        public static final int specializations_txt = 0x7f0901aa;
        public static final int summa_txt = 0x7f0901be;
        public static final int thumbnail = 0x7f0901e1;
        public static final int time_txt = 0x7f0901e3;
        public static final int toolbar = 0x7f0901e8;
        public static final int videolisticon = 0x7f0901f9;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_answer_message = 0x7f0c001c;
        public static final int activity_avtorization_show_symbols = 0x7f0c001d;
        public static final int activity_detail_main = 0x7f0c001e;
        public static final int activity_discount_card = 0x7f0c001f;
        public static final int activity_discount_history = 0x7f0c0020;
        public static final int activity_enter_phone = 0x7f0c0021;
        public static final int activity_final_registration = 0x7f0c0022;
        public static final int activity_main = 0x7f0c0023;
        public static final int activity_message = 0x7f0c0024;
        public static final int activity_messages = 0x7f0c0025;
        public static final int activity_order = 0x7f0c0026;
        public static final int activity_orders = 0x7f0c0027;
        public static final int activity_specialists = 0x7f0c0028;
        public static final int discounthistory_list = 0x7f0c0039;
        public static final int message_files = 0x7f0c0048;
        public static final int messages_listview = 0x7f0c0049;
        public static final int orders_list = 0x7f0c006d;
        public static final int sites_list = 0x7f0c0071;
        public static final int specialists_listview = 0x7f0c0072;
        public static final int toolbar = 0x7f0c0083;
    }

    public static final class menu {
        private menu() {}

        public static final int menu_activity_main = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_round = 0x7f0e0001;
        public static final int newlogo = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f10001b;
    }

    public static final class style {
        private style() {}

        public static final int Theme_WebRecord = 0x7f1101d2;
    }
}
