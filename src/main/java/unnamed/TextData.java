package unnamed;

/**
 * Area names by map, shown when a map fades in.
 */
public interface TextData {
    String areaNames[] = {
        "树林", "冰山", "岩浆地带", "荒原", "洞穴", "天空", "星空", "赛场"
    };
}
