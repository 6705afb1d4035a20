/*
 * Immutable record of the person being weighed: height in cm, gender string, birthday, athlete
 * type, body shape, goal and body-fat target, all set once by the constructor. Age is worked out
 * from the birthday on each call and is not stored. The object moves through Parcel, so
 * writeToParcel and the Parcel constructor must keep the same field order, and the two enums
 * travel by constant name.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;

import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;

import java.util.Calendar;
import java.util.Date;

/**
 * The person measured, as QNBleApi.buildUser checked it.
 */
public class QNUser implements Parcelable {

    private final String userId;
    /**
     * 身高 cm
     */
    private final int height;
    /**
     * "male" or "female"
     */
    private final String gender;
    private final Date birthday;
    /**
     * 0 ordinary, 1 athlete
     */
    private final int athleteType;
    private final UserShape userShape;
    private final UserGoal userGoal;
    private final double bodyFatTarget;

    /**
     * Package-private, so only code in this package builds users, and no value is checked here.
     */
    QNUser(String userId, int height, String gender, Date birthday, int athleteType, UserShape userShape,
           UserGoal userGoal, double bodyFatTarget) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.bodyFatTarget = bodyFatTarget;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Exact, case-sensitive match, so "Male", "female" or a null gender all give false.
     */
    public boolean isMale() {
        return "male".equals(gender);
    }

    public Date getBirthday() {
        return birthday;
    }

    /**
     * Whole years from the birthday to today.
     */
    public int getAge() {
        // birthday must be non-null, because Calendar.setTime dereferences it.
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts a year when today's day of year comes before the birthday's: born on day 200
        // and asked on day 100 of a year 30 years later gives 30 - 1 = 29.
        return now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getBodyFatTarget() {
        return bodyFatTarget;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the read order in QNUser(Parcel), and birthday, userShape and
        // userGoal must be non-null because their methods are called.
        dest.writeString(userId);
        dest.writeInt(height);
        dest.writeString(gender);
        dest.writeLong(birthday.getTime());
        dest.writeInt(athleteType);
        // Enums are written as names, so renaming a UserShape or UserGoal constant makes valueOf
        // throw when an older parcel is read.
        dest.writeString(userShape.name());
        dest.writeString(userGoal.name());
        dest.writeDouble(bodyFatTarget);
    }

    protected QNUser(Parcel in) {
        // Java evaluates arguments left to right, which lines the reads up with the writes.
        this(in.readString(), in.readInt(), in.readString(), new Date(in.readLong()), in.readInt(),
                UserShape.valueOf(in.readString()), UserGoal.valueOf(in.readString()), in.readDouble());
    }

    public static final Creator<QNUser> CREATOR = new Creator<QNUser>() {
        @Override
        public QNUser createFromParcel(Parcel source) {
            return new QNUser(source);
        }

        @Override
        public QNUser[] newArray(int size) {
            return new QNUser[size];
        }
    };
}
