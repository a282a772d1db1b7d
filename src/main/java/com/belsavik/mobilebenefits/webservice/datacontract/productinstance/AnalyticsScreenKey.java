package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import kotlin.Metadata;

@Metadata(
        bv = {1, 0, 3},
        k = 1,
        mv = {1, 1, 16},
        d1 = {"\u0000\u0014\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u000e\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002¢\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u0006\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u0007\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\b\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\t\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\n\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u000b\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\f\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\r\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u000e\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u000f\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u0010\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u0011\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000¨\u0006\u0012"},
        d2 = {"Lcom/belsavik/mobilebenefits/webservice/datacontract/productinstance/AnalyticsScreenKey;", "", "()V", "Camera", "", "Document", "Home", "ImageGallery", "LoginAssistance", "LoginPasscode", "LoginUsernamePassword", "NewUser", "PreLoginContactUs", "Profile", "RateTheAppPopup", "Settings", "ViewHsaInvestment", "ViewImage", "app_release"}
)
public final class AnalyticsScreenKey {
    public static final String Camera = "Camera";
    public static final String Document = "Document";
    public static final String Home = "Home";
    public static final String ImageGallery = "ImageGallery";
    public static final String LoginAssistance = "LoginAssistance";
    public static final String LoginPasscode = "LoginPasscode";
    public static final String LoginUsernamePassword = "LoginUsernamePassword";
    public static final String NewUser = "NewUser";
    public static final String PreLoginContactUs = "PreLoginContactUs";
    public static final String Profile = "Profile";
    public static final String RateTheAppPopup = "RateTheAppPopup";
    public static final String Settings = "Settings";
    public static final String ViewHsaInvestment = "ViewHsaInvestment";
    public static final String ViewImage = "ViewImage";
    public static final AnalyticsScreenKey INSTANCE = new AnalyticsScreenKey();

    private AnalyticsScreenKey() {
    }
}
