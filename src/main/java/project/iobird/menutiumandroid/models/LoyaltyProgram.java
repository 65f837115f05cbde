/*
 * Holds a loyalty program's settings as they are read from and written to the Firebase Realtime
 * Database, where each @PropertyName getter and setter pair maps a field to its snake_case key.
 * The only logic is findAvailablePrizes, which filters the prizesGrid map by a points balance and
 * returns the matches sorted by point cost. The other members just store values.
 */
package project.iobird.menutiumandroid.models;

import com.google.firebase.database.PropertyName;

import app.data.LoyaltyPrize;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class LoyaltyProgram implements Serializable {
    /**
     * String constants for the type setting; nothing in this class compares type with them.
     */
    public static final String SIMPLE_EQUIVALENCE = "simple_equivalence";
    public static final String GIRD = "grid";

    private String key;
    private String iv;
    private String type;

    private double minimumToUse;
    private double minimumToConvert;

    private double pointToMoney;
    private double moneyToPoints;
    private double progressStep;

    private int expirationLimit;

    private Map<String, LoyaltyPrize> prizesGrid;

    /**
     * Keeps each prize whose point cost is strictly below points, keyed by that cost in a TreeMap
     * so callers iterate from the cheapest upward; prizesGrid must be set before this is called.
     * For 150 points and prizes costing 100, 150 and 200, only the 100 prize is returned, because
     * 150 > 150 is false.
     */
    public Map<Integer, LoyaltyPrize> findAvailablePrizes(double points) {
        Map<Integer, LoyaltyPrize> availablePrizes = new TreeMap<>();
        for (LoyaltyPrize prize : prizesGrid.values()) {
            if (points > prize.getPoints()) {
                // Two prizes with the same cost share one key, so the prize visited later in the
                // grid's iteration order replaces the earlier one.
                availablePrizes.put(prize.getPoints(), prize);
            }
        }
        return availablePrizes;
    }

    @PropertyName("expiration_limit")
    public int getExpirationLimit() {
        return expirationLimit;
    }

    public String getIv() {
        return iv;
    }

    public String getKey() {
        return key;
    }

    @PropertyName("minimum_to_convert")
    public double getMinimumToConvert() {
        return minimumToConvert;
    }

    @PropertyName("minimum_to_use")
    public double getMinimumToUse() {
        return minimumToUse;
    }

    @PropertyName("money_to_points")
    public double getMoneyToPoints() {
        return moneyToPoints;
    }

    @PropertyName("point_to_money")
    public double getPointToMoney() {
        return pointToMoney;
    }

    @PropertyName("prizes_grid")
    public Map<String, LoyaltyPrize> getPrizesGrid() {
        return prizesGrid;
    }

    @PropertyName("progress_step")
    public double getProgressStep() {
        return progressStep;
    }

    public String getType() {
        return type;
    }

    @PropertyName("expiration_limit")
    public void setExpirationLimit(int expirationLimit) {
        this.expirationLimit = expirationLimit;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @PropertyName("minimum_to_convert")
    public void setMinimumToConvert(double minimumToConvert) {
        this.minimumToConvert = minimumToConvert;
    }

    @PropertyName("minimum_to_use")
    public void setMinimumToUse(double minimumToUse) {
        this.minimumToUse = minimumToUse;
    }

    @PropertyName("money_to_points")
    public void setMoneyToPoints(double moneyToPoints) {
        this.moneyToPoints = moneyToPoints;
    }

    @PropertyName("point_to_money")
    public void setPointToMoney(double pointToMoney) {
        this.pointToMoney = pointToMoney;
    }

    @PropertyName("prizes_grid")
    public void setPrizesGrid(Map<String, LoyaltyPrize> prizesGrid) {
        this.prizesGrid = prizesGrid;
    }

    @PropertyName("progress_step")
    public void setProgressStep(double progressStep) {
        this.progressStep = progressStep;
    }

    public void setType(String type) {
        this.type = type;
    }
}
