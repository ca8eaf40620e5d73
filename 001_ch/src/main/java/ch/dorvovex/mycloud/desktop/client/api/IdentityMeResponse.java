/*
 * Holds the signed-in user's identity profile: personal details, contact confirmation flags, a
 * Subscription with storage and file-size limits, and a list of Editions each carrying Features.
 * Every field is final, and the no-arg constructors set all of them to null, while the full
 * constructors take each value as given. Feature checks run from isFeaturePresent across editions
 * down to Edition.containsFeatureByString across each edition's features, matching identifiers by
 * substring. Each nested type renders JSON-style text through ToStringBuilder.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class IdentityMeResponse {
    public final String Identifier;
    public final String FirstName;
    public final String LastName;
    public final String UserName;
    public final String Email;
    public final Boolean EmailConfirmed;
    public final String PhoneNumber;
    public final Boolean PhoneNumberConfirmed;
    public final Boolean TermsAccepted;
    public final String AnalyticsIdentifier;
    public final Subscription Subscription;
    public final List<Edition> Editions;
    /**
     * Feature identifiers to search for with isFeaturePresent, for example
     * isFeaturePresent(response.getEditions(), FEATURE_UPSELLING_ENABLED).
     */
    public static String FEATURE_UPSELLING_ENABLED = "upsellingEnabled";
    public static String FEATURE_NEW_UPDATE_FLOW_ENABLED = "newUpdateFlowEnabled";
    public static String FEATURE_DATA_EXPORT_ENABLED = "dataExportEnabled";

    /**
     * Returns the stored list reference, not a copy; it is null when the no-arg constructor built
     * the response.
     */
    public List<Edition> getEditions() {
        return Editions;
    }

    @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
    public IdentityMeResponse() {
        this.Identifier = null;
        this.FirstName = null;
        this.LastName = null;
        this.UserName = null;
        this.Email = null;
        this.EmailConfirmed = null;
        this.PhoneNumber = null;
        this.PhoneNumberConfirmed = null;
        this.TermsAccepted = null;
        this.AnalyticsIdentifier = null;
        this.Subscription = null;
        this.Editions = null;
    }

    @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
    public IdentityMeResponse(String identifier, String firstName, String lastName, String userName, String email,
                              Boolean emailConfirmed, String phoneNumber, Boolean phoneNumberConfirmed, Boolean termsAccepted,
                              String analyticsIdentifier, Subscription subscription, List<Edition> editions) {
        this.Identifier = identifier;
        this.FirstName = firstName;
        this.LastName = lastName;
        this.UserName = userName;
        this.Email = email;
        this.EmailConfirmed = emailConfirmed;
        this.PhoneNumber = phoneNumber;
        this.PhoneNumberConfirmed = phoneNumberConfirmed;
        this.TermsAccepted = termsAccepted;
        this.AnalyticsIdentifier = analyticsIdentifier;
        this.Subscription = subscription;
        this.Editions = editions;
    }

    /**
     * Returns true as soon as any edition reports the feature, and false for a null or empty list.
     * Example: edition A with features ["basic"] and edition B with ["dataExportEnabled"],
     * searched for FEATURE_DATA_EXPORT_ENABLED, checks A (false), then B (true), and returns true.
     */
    public static boolean isFeaturePresent(List<Edition> editionList, String feature) {
        if(editionList == null || editionList.isEmpty()) {
            return false;
        }
        for (Edition e : editionList) {
            if (e.containsFeatureByString(feature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plan limits for the user's subscription; StorageLimit and MaxFileSize are boxed Longs, so a
     * missing value is null rather than zero.
     */
    public static class Subscription {
        public final String Name;
        public final String Identifier;
        public final Long StorageLimit;
        public final Boolean IsDowngradable;
        public final Long MaxFileSize;

        @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
        public Subscription() {
            this.Name = null;
            this.Identifier = null;
            this.StorageLimit = null;
            this.IsDowngradable = null;
            this.MaxFileSize = null;
        }

        @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
        public Subscription(String name, String identifier, Long storageLimit, Boolean isDowngradable, Long maxFileSize) {
            this.Name = name;
            this.Identifier = identifier;
            this.StorageLimit = storageLimit;
            this.IsDowngradable = isDowngradable;
            this.MaxFileSize = maxFileSize;
        }

        @Override
        public String toString() {
            return new ToStringBuilder("Subscription", ToStringStyle.JSON_STYLE)
                    .append("Subscription", "")
                    .append("Name", Name)
                    .append("Identifier", Identifier)
                    .append("StorageLimit", StorageLimit)
                    .append("IsDowngradable", IsDowngradable)
                    .append("MaxFileSize", MaxFileSize)
                    .toString();
        }
    }

    /**
     * One edition the user holds: its identifier, type, feature list, limits and flags. Free and
     * MaxRetentionTrashDays depend on which constructor is used, as the constructors below show.
     */
    public static class Edition {
        public final String Identifier;
        public final List<Feature> Features;
        public final String Type;
        public final Boolean UnlimitedPhotos;
        public final Long MaxFileSize;
        public final Long StorageLimit;
        public final Boolean Free;
        public final Long MaxRetentionTrashDays;

        @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
        public Edition() {
            this.Identifier = null;
            this.Features = null;
            this.Type = null;
            this.UnlimitedPhotos = null;
            this.MaxFileSize = null;
            this.StorageLimit = null;
            this.Free=null;
            this.MaxRetentionTrashDays = null;
        }

        /**
         * Six-argument form for callers that have no free flag or retention value;
         * MaxRetentionTrashDays stays null.
         */
        public Edition(String identifier, List<Feature> features, String type, Boolean unlimitedPhotos, Long maxFileSize, Long storageLimit) {

            this.Identifier = identifier;
            this.Features = features;
            this.Type = type;
            this.UnlimitedPhotos = unlimitedPhotos;
            this.MaxFileSize = maxFileSize;
            this.StorageLimit = storageLimit;
            //Default,false
            this.Free=false;
            this.MaxRetentionTrashDays = null;
        }

        @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
        public Edition(String identifier, List<Feature> features, String type, Boolean unlimitedPhotos, Long maxFileSize, Long storageLimit,
                       Boolean free) {
            this.Identifier = identifier;
            this.Features = features;
            this.Type = type;
            this.UnlimitedPhotos = unlimitedPhotos;
            this.MaxFileSize = maxFileSize;
            this.StorageLimit = storageLimit;
            this.Free = free;
            this.MaxRetentionTrashDays = null;
        }

        @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
        public Edition(String identifier, List<Feature> features, String type, Boolean unlimitedPhotos, Long maxFileSize, Long storageLimit,
                       Boolean free,Long maxRetentionsTrashDays) {
            this.Identifier = identifier;
            this.Features = features;
            this.Type = type;
            this.UnlimitedPhotos = unlimitedPhotos;
            this.MaxFileSize = maxFileSize;
            this.StorageLimit = storageLimit;
            this.Free = free;
            this.MaxRetentionTrashDays = maxRetentionsTrashDays;
        }

        @Override
        public String toString() {
            // Prints only Identifier and Features, so the limits, type and flags do not appear in
            // the text of an edition.
            return new ToStringBuilder("Edition", ToStringStyle.JSON_STYLE)
                    .append("Identifier", Identifier)
                    .append("Features", Features)
                    .toString();
        }

        /**
         * A single named capability of an edition, identified only by its string, which
         * containsFeatureByString searches.
         */
        public static class Feature {
            public final String Identifier;

            @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
            public Feature() {
                this.Identifier = null;
            }

            @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
            public Feature(String Identifier) {
                this.Identifier = Identifier;
            }

            @Override
            public String toString() {
                return new ToStringBuilder("Feature", ToStringStyle.JSON_STYLE)
                        .append("Identifier", Identifier)
                        .toString();
            }
        }

        public String getType() {
            return Type;
        }

        /**
         * Collapses the three-state Boolean to true or false: null and false both give false, so a
         * caller can unbox the result without a null check. Example: an Edition from the
         * seven-argument constructor with free null gives false.
         */
        public Boolean isFree(){
            return (Free!=null && Free)?true:false;
        }

        public Boolean getUnlimitedPhotos() {
            return UnlimitedPhotos;
        }

        /**
         * Matches by substring, not equality: a search for "upsellingEnabled" also matches a
         * feature identified as "upsellingEnabledBeta". Returns false for a null or empty feature
         * list and never returns null, so callers may unbox the result directly.
         */
        public Boolean containsFeatureByString(String featureSearch) {
            if (this.Features == null || this.Features.isEmpty()) {
                return false;
            }
            for (Feature f : this.Features) {
                if (f.Identifier.contains(featureSearch)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds to the edition's existing list in place; a null list or a null feature makes the
         * call do nothing, so an edition built with no list cannot gain features this way.
         */
        public void addFeature(Feature f){
            if(this.Features != null && f != null){
                this.Features.add(f);
            }
        }
    }

    @Override
    public String toString() {
        // The output lists the profile fields, subscription and editions, the last two through
        // their own toString; UserName is not among the appended fields.
        return new ToStringBuilder("IdentityMeResponse", ToStringStyle.JSON_STYLE)
                .append("IdentityMeResponse", "")
                .append("Identifier", Identifier)
                .append("FirstName", FirstName)
                .append("LastName", LastName)
                .append("Email", Email)
                .append("EmailConfirmed", EmailConfirmed)
                .append("PhoneNumber", PhoneNumber)
                .append("PhoneNumberConfirmed", PhoneNumberConfirmed)
                .append("TermsAccepted", TermsAccepted)
                .append("AnalyticsIdentifier", AnalyticsIdentifier)
                .append("Subscription", Subscription)
                .append("Editions", Editions)
                .toString();
    }
}
