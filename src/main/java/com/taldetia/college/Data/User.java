/*
 * Holds a user's profile, account, referral and licence details parsed from JSON. Either parseJson
 * overload fills the fields. The string form only parses the text before handing off to the object
 * form, which also keeps the whole object as rawJson. The other methods are accessors plus a few
 * derived values: whether credit is positive, whether this would be the first payment, the time
 * left before the discount deadline, and a display name.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * These two names start as "" rather than null, unlike the other strings.
     */
    private String firstName = "";
    private String lastName = "";
    private String key;
    private String profilePicture;
    private boolean premium;
    private boolean confirmed;
    private String paymentGateway;
    private int credit;
    private String identityCode;
    private String licenceFirstName;
    private String licenceLastName;
    private String identityCardImage;
    private String shareUrl;
    private String campaignMessage;
    private String state;
    private boolean showDiscountMessage;
    private String city;
    private String birthYear;
    private String gender;
    private String educationLevel;
    private boolean isRural;
    private String email;
    private String passCode;
    private int successfulInvitedCount;
    private int unusedDiscountCodeCount;
    private String phoneNumber;
    private boolean hasPayment;
    private boolean feedbackerExempt;
    private long userId;
    private long generalDiscountDeadline;
    private int coupons;
    private String rawJson;

    /**
     * Malformed text is logged and leaves every field as it was.
     */
    public void parseJson(String json) {
        try {
            parseJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each top-level field is overwritten on every call, and an absent key gives "", 0 or false.
     * The licence fields are the exception. They change only when licence_valid_info is an object
     * and otherwise keep their earlier values.
     */
    public void parseJson(JSONObject jsonObject) {
        key =
                jsonObject.optString(ResponseField.key.name());
        phoneNumber =
                jsonObject.optString(ResponseField.phone_number.name());
        profilePicture =
                jsonObject.optString(ResponseField.profile_picture.name());
        firstName =
                jsonObject.optString(ResponseField.first_name.name());
        lastName =
                jsonObject.optString(ResponseField.last_name.name());
        email =
                jsonObject.optString(ResponseField.email.name());
        passCode =
                jsonObject.optString(ResponseField.pass_code.name());
        premium =
                jsonObject.optBoolean(ResponseField.is_premium.name());
        paymentGateway =
                jsonObject.optString(ResponseField.payment_gateway.name());
        confirmed =
                jsonObject.optBoolean(ResponseField.confirmed.name());
        userId =
                jsonObject.optLong(ResponseField.user_id.name());
        generalDiscountDeadline =
                jsonObject.optLong(ResponseField.general_discount_deadline.name());
        credit =
                jsonObject.optInt(ResponseField.credit.name());
        coupons =
                jsonObject.optInt(ResponseField.coupons.name());
        shareUrl =
                jsonObject.optString(ResponseField.share_url.name());
        successfulInvitedCount =
                jsonObject.optInt(ResponseField.successful_invited_people_count.name());
        unusedDiscountCodeCount =
                jsonObject.optInt(ResponseField.unused_discount_code_count.name());
        campaignMessage =
                jsonObject.optString(ResponseField.campaign_message.name());
        state =
                jsonObject.optString(ResponseField.state.name());
        city =
                jsonObject.optString(ResponseField.city.name());
        birthYear =
                jsonObject.optString(ResponseField.birth_year.name());
        gender =
                jsonObject.optString(ResponseField.gender.name());
        educationLevel =
                jsonObject.optString(ResponseField.education_level.name());
        isRural =
                jsonObject.optBoolean(ResponseField.is_rural.name());
        showDiscountMessage =
                jsonObject.optBoolean(ResponseField.show_discount_message.name());
        hasPayment =
                jsonObject.optBoolean(ResponseField.has_payment.name());
        feedbackerExempt =
                jsonObject.optBoolean(ResponseField.feedbacker_exempt.name());
        // licence_valid_info carries its own first_name and last_name, kept apart from the
        // top-level name fields.
        JSONObject licenceValid =
                jsonObject.optJSONObject(ResponseField.licence_valid_info.name());
        if (licenceValid != null) {
            identityCode =
                    licenceValid.optString(ResponseField.identity_code.name());
            licenceFirstName =
                    licenceValid.optString(ResponseField.first_name.name());
            licenceLastName =
                    licenceValid.optString(ResponseField.last_name.name());
            identityCardImage =
                    licenceValid.optString(ResponseField.identity_card_image.name());
        }
        // Holds the whole input object as text, including keys that no field here reads.
        rawJson = jsonObject.toString();
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public long getUserId() {
        return userId;
    }

    public String getKey() {
        return key;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * True only for a credit of at least 1. Zero and negative values both count as no credit.
     */
    public boolean hasCredit() {
        return getCredit() > 0;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getPaymentGateway() {
        return paymentGateway;
    }

    public void setPaymentGateway(String paymentGateway) {
        this.paymentGateway = paymentGateway;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getCredit() {
        return credit;
    }

    public int getCoupons() {
        return coupons;
    }

    public String getIdentityCode() {
        return identityCode;
    }

    public void setIdentityCode(String identityCode) {
        this.identityCode = identityCode;
    }

    public String getLicenceFirstName() {
        return licenceFirstName;
    }

    public void setLicenceFirstName(String licenceFirstName) {
        this.licenceFirstName = licenceFirstName;
    }

    public String getLicenceLastName() {
        return licenceLastName;
    }

    public void setLicenceLastName(String licenceLastName) {
        this.licenceLastName = licenceLastName;
    }

    public String getIdentityCardImage() {
        return identityCardImage;
    }

    public int getSuccessfulInvitedCount() {
        return successfulInvitedCount;
    }

    public int getUnusedDiscountCodeCount() {
        return unusedDiscountCodeCount;
    }

    public String getCampaignMessage() {
        return campaignMessage;
    }

    public String getCity() {
        return city;
    }

    public boolean hasPayment() {
        return hasPayment;
    }

    /**
     * Users the server exempts from naming who told them about the app (the contact screen's field).
     */
    public boolean isFeedbackerExempt() {
        return feedbackerExempt;
    }

    public long getGeneralDiscountDeadline() {
        return generalDiscountDeadline;
    }

    /** Time left until the general discount deadline (epoch milliseconds); negative once passed. */
    public long getDiscountRemainingMillis() {
        // Example: a deadline 60000 ms ahead gives 60000. A deadline of 0, the value when the key
        // was absent, gives a large negative number.
        return generalDiscountDeadline - System.currentTimeMillis();
    }

    public boolean isFirstPayment() {
        // Simply the inverse of hasPayment, since both read the has_payment flag.
        return !hasPayment;
    }

    public String getFullName() {
        // Changes the name fields themselves, turning null into "", before joining them.
        if (CommonUtils.isNullOrEmpty(firstName)) {
            firstName = "";
        }
        if (CommonUtils.isNullOrEmpty(lastName)) {
            lastName = "";
        }
        // Returns "" only when both names are empty. Otherwise the result is first name, space,
        // last name, so a user with only a first name "A" gets "A " with a trailing space, and one
        // with only a last name gets a leading space.
        return CommonUtils.isNullOrEmpty(firstName) && CommonUtils.isNullOrEmpty(lastName) ? "" :
                firstName + " " + lastName;
    }
}
