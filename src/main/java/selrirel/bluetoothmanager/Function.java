/*
 * Holds the robot's command catalogue. Each Function pairs a display title with a command written
 * as space-separated hex bytes, and the entries are grouped into four static arrays for actions,
 * faces, lights and notes. getCommandByFuncName is a separate lookup from title to command that
 * repeats the same strings in a switch, so the arrays and the switch must be edited together.
 */
package selrirel.bluetoothmanager;

/**
 * 机器人功能命令列表，包含功能标题和命令
 */
public class Function {
    public String title;
    /**
     * Kept as hex text rather than bytes, for example "a5 04 08 5a"; every shown command starts
     * with a5 and ends with 5a.
     */
    public String command;
    public int resourceId;

    public Function(String title, String command, int resourceId){
        this.title = title;
        this.command = command;
        this.resourceId = resourceId;
    }
    /**
     * When an array is passed to FunctionAdapter, its entries appear in array order, so a list
     * position there indexes straight into the array.
     */
    public static Function[] ActionFunctions = new Function[]{
        new Function("前进","a5 05 03 01 5a", 1),
        new Function("后退","a5 05 04 01 5a", 1),
        new Function("左转","a5 05 06 01 5a", 1),
        new Function("右转","a5 05 05 01 5a", 1),
        new Function("停止","a5 04 08 5a", 1),
    };

    public static Function[] FaceFunctions = new Function[]{
        new Function("笑脸","a5 04 10 5a", 1),
        new Function("不高兴","a5 04 11 5a", 1),
        new Function("闭眼","a5 04 12 5a", 1),
        new Function("左箭头","a5 04 14 5a", 1),
        new Function("右箭头","a5 04 13 5a", 1),
        new Function("条纹","a5 04 15 5a", 1),
        new Function("斑马线","a5 04 16 5a", 1),
        new Function("黑屏","a5 04 1d 5a", 1),
    };

    public static Function[] LightFunctions = new Function[]{
        new Function("打开顶灯","a5 04 0a 5a", 1),
        new Function("关闭顶灯","a5 04 09 5a", 1),
        new Function("亮侧红灯","a5 07 1a FF 00 00 5a", 1),
        new Function("亮侧绿灯","a5 07 1a 00 FF 00 5a", 1),
        new Function("亮侧蓝灯","a5 07 1a 00 00 FF 5a", 1),
        new Function("关闭侧灯","a5 07 1a 00 00 00 5a", 1),
    };

    public static Function[] VoiceFunctions = new Function[]{
        new Function("do","a5 05 17 01 5a", 1),
        new Function("re","a5 05 17 02 5a", 1),
        new Function("mi","a5 05 17 03 5a", 1),
        new Function("fa","a5 05 17 04 5a", 1),
        new Function("so","a5 05 17 05 5a", 1),
        new Function("la","a5 05 17 06 5a", 1),
        new Function("si","a5 05 17 07 5a", 1),
    };

    /**
     * Matches the exact title text, so "停止" returns "a5 04 08 5a". Any title not listed, including
     * every VoiceFunctions title such as "do", falls through and returns the empty string. A null
     * funcName throws NullPointerException from the String switch.
     */
    public static String getCommandByFuncName(String funcName){
        String command = "";
        switch(funcName){
            case "前进":
                command = "a5 05 03 01 5a";
                break;
            case "后退":
                command = "a5 05 04 01 5a";
                break;
            case "左转":
                command = "a5 05 06 01 5a";
                break;
            case "右转":
                command = "a5 05 05 01 5a";
                break;
            case "停止":
                command = "a5 04 08 5a";
                break;
            case "笑脸":
                command = "a5 04 10 5a";
                break;
            case "不高兴":
                command = "a5 04 11 5a";
                break;
            case "闭眼":
                command = "a5 04 12 5a";
                break;
            case "左箭头":
                command = "a5 04 14 5a";
                break;
            case "右箭头":
                command = "a5 04 13 5a";
                break;
            case "条纹":
                command = "a5 04 15 5a";
                break;
            case "斑马线":
                command = "a5 04 16 5a";
                break;
            case "黑屏":
                command = "a5 04 1d 5a";
                break;
            case "打开顶灯":
                command = "a5 04 0a 5a";
                break;
            case "关闭顶灯":
                command = "a5 04 09 5a";
                break;
            // These four commands are seven bytes long, unlike the four- and five-byte ones above.
            case "亮侧红灯":
                command = "a5 07 1a FF 00 00 5a";
                break;
            case "亮侧绿灯":
                command = "a5 07 1a 00 FF 00 5a";
                break;
            case "亮侧蓝灯":
                command = "a5 07 1a 00 00 FF 5a";
                break;
            case "关闭侧灯":
                command = "a5 07 1a 00 00 00 5a";
                break;
        }
        return command;
    }

}
