/*
 * Helpers for uniBss messages. jsonFormat rewrites a Jackson tree into a JSON string, renaming
 * every object field between camelCase and UPPER_SNAKE in one direction. The other methods build
 * header values from the local clock, random digits and an MD5 digest. A token matches only the
 * exact appId, timestamp and transId strings it was computed from, so those values must not change
 * after signing.
 */
package com.elreno.base.out;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.util.DigestUtils;

/**
 * uniBss报文工具类：字段名大写下划线与驼峰互转、报文头的流水号、时间戳和token
 */
public class UniBssUtil {

    /**
     * Formatters are immutable, so one static instance serves all callers.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");

    private static final DateTimeFormatter TRANS_ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    private UniBssUtil() {
    }

    /**
     * 首字母小写
     */
    public static String toLowerHeadString(String str) {
        // Lower-cases only the first character, e.g. "AppId" becomes "appId". An empty string
        // throws StringIndexOutOfBoundsException.
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    /**
     * 把node写成JSON到json中，out为true时字段名驼峰转大写下划线，为false时大写下划线转驼峰
     *
     * @param deep 当前层级
     */
    public static void jsonFormat(JsonNode node, StringBuilder json, int deep, boolean out) {
        // Objects and arrays recurse into their children with deep + 1; any other node is written
        // as its own JSON text.
        if (node.isObject()) {
            json.append('{');
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> field = it.next();
                String name = out ? toUpperSnake(field.getKey()) : toCamel(field.getKey());
                // TextNode renders the name as a quoted, escaped JSON string.
                json.append(TextNode.valueOf(name)).append(':');
                jsonFormat(field.getValue(), json, deep + 1, out);
                // A comma is written only when another entry follows, so there is no trailing
                // comma.
                json.append(it.hasNext() ? "," : "");
            }
            json.append('}');
        } else if (node.isArray()) {
            json.append('[');
            Iterator<JsonNode> it = node.elements();
            while (it.hasNext()) {
                jsonFormat(it.next(), json, deep + 1, out);
                json.append(it.hasNext() ? "," : "");
            }
            json.append(']');
        } else {
            // Scalars use Jackson's JSON text: strings come out quoted and escaped, while numbers,
            // booleans and null are bare.
            json.append(node);
        }
    }

    /** appId -> APP_ID */
    private static String toUpperSnake(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes before an upper-case letter that follows a lower-case letter or
            // digit, or that ends an upper-case run before a lower-case letter. So "transID" gives
            // "TRANS_ID", "v2Name" gives "V2_NAME", "HTTPServer" gives "HTTP_SERVER", and "APP_ID"
            // is unchanged.
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** APP_ID -> appId，已含小写字母的字段名不转换 */
    private static String toCamel(String name) {
        // A name with any lower-case letter, such as "appId", is returned unchanged. For "APP_ID",
        // the letters are lower-cased and the letter after each underscore is upper-cased, giving
        // "appId".
        if (!name.equals(name.toUpperCase())) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : name.toLowerCase().toCharArray()) {
            if (c == '_') {
                // An underscore before any letter is written does not capitalise the next one, so
                // "_ID" gives "id". Consecutive underscores act like one, so "A__B" gives "aB".
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * 流水号：yyyyMMddHHmmssSSS加6位随机数
     */
    public static String getTransId() {
        // 17 digits of local time plus 6 zero-padded random digits, 23 characters in all; a random
        // value of 42 gives the suffix "000042".
        return LocalDateTime.now().format(TRANS_ID_FORMAT)
            + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
    }

    /**
     * 时间戳，格式yyyy-MM-dd HH:mm:ss SSS
     */
    public static String getTimeStamp() {
        return LocalDateTime.now().format(TIMESTAMP_FORMAT);
    }

    /**
     * token：MD5("APP_ID"+appId+"TIMESTAMP"+timestamp+"TRANS_ID"+transId+appSecret)，小写十六进制
     */
    public static String getToken(String appId, String timestamp, String transId, String appSecret) {
        String str = "APP_ID" + appId + "TIMESTAMP" + timestamp + "TRANS_ID" + transId + appSecret;
        // Hashes the UTF-8 bytes of the concatenation and returns 32 lower-case hex characters. A
        // null argument enters the string as the text "null".
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }
}
