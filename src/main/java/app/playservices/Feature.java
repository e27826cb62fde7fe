/*
 * A parcelable pair of a name and a version, where the version can come from a long field or from
 * a legacy int field. getVersion resolves between the two, and equals, hashCode, toString and
 * writeToParcel all use the resolved value. CREATOR rebuilds instances from a parcel.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class Feature extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();
    private final String name;
    @Deprecated
    private final int legacyVersion;

    private final long version;

    public Feature(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Feature) {
            Feature feature = (Feature) obj;
            // Returns false when the names differ (one is null, or they are not equal) or the
            // resolved versions differ. So Feature("a", 3, -1) equals Feature("a", 0, 3), since
            // both report version 3.
            if (((getName() == null || !getName().equals(feature.getName())) && (getName() != null || feature.getName() != null)) || getVersion() != feature.getVersion()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the resolved version, as equals compares it, so equal features get equal hashes.
        return Objects.hashCode(getName(), Long.valueOf(getVersion()));
    }

    public String getName() {
        return this.name;
    }

    public long getVersion() {
        long version = this.version;
        // -1 means the version was only given in the legacy int field
        return version == -1 ? this.legacyVersion : version;
    }


    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("name", getName()).add("version", Long.valueOf(getVersion())).toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, getName(), false);
        SafeParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        // Field 3 gets the resolved version, so a feature built with version -1 and legacyVersion
        // 3 writes 3 there. Field 2 keeps the raw legacy value.
        SafeParcelWriter.writeLong(parcel, 3, getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
