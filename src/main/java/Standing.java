/**
 * One racer of a career cup: the player when name is null.
 */
public final class Standing {
    public String name;
    public int carType;
    public int points;

    public Standing(String name, int carType) {
        this.name = name;
        this.carType = carType;
    }

    public final String getName() {
        return name != null ? name : Settings.getPlayerName();
    }
}
