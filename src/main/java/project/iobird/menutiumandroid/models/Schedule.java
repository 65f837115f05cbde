/*
 * Holds one opening period as three strings: the days, a start time and an end time. Firebase
 * Realtime Database maps the times under start_time and end_time. Two schedules are equal when all
 * three strings match, nulls included, and Map.equals over schedules relies on this.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.Objects;

public class Schedule implements Serializable {

    private String days, start, end;

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Schedule that = (Schedule) obj;

        return Objects.equals(this.days, that.days) &&
                Objects.equals(this.start, that.start) &&
                Objects.equals(this.end, that.end);
    }

    /**
     * The Firebase mapper needs a public no-argument constructor to create an instance before it
     * calls the setters.
     */
    public Schedule() {}

    public String getDays() {
        return days;
    }

    @PropertyName("start_time")
    public String getStart() {
        return start;
    }

    @PropertyName("end_time")
    public String getEnd() {
        return end;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal schedules land in the same
        // bucket of a hash map or set.
        return Objects.hash(days, start, end);
    }

    public void setDays(String days) {
        this.days = days;
    }

    @PropertyName("start_time")
    public void setStart(String start) {
        this.start = start;
    }

    @PropertyName("end_time")
    public void setEnd(String end) {
        this.end = end;
    }
}
