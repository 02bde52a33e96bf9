/*
 * Builds UserActivity objects as tasks arrive from the server: it reads the seed JSON, finds the
 * task with the requested _id among its activities and order_tasks, optionally appends extra
 * question JSON to its paper, and deserializes with NetworkManager's Gson. TABLE_QUESTIONS is such
 * extra JSON, joined from the tableRow and priceCell helpers so that table rows and price rows
 * repeat their column definitions as cells. Each call re-reads and re-parses the file, so callers
 * get separate objects and appended questions never touch the file.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.NetworkManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Tasks as the server sends them: a task of the server stand-in's seed, parsed into UserActivity
 * with the network layer's Gson as UserActivityApi does.
 */
final class SeedTasks {
    /** The price task: a normal paper (scan code, number) and a training paper (single choice). */
    static final String PRICE_TASK = "5b0000000000000000000002";
    static final String SHELF_TASK = "5b0000000000000000000001";
    /**
     * This id is looked up in the seed's order_tasks array, not in activities.
     */
    static final String ORDER_TASK = "5b0000000000000000000201";

    /** A price table's columns: the spec, a price and the brand, each required. */
    private static final String PRICE_CELLS = "[" + priceCell("p1", "blank", "goods_spec", "") + ", "
            + priceCell("p2", "number_blank", "", "") + ", "
            + priceCell("p3", "single", "goods_brand", ", \"branches\": [{\"_id\": \"b3\", \"display_value\": \"品牌A\"},"
            + " {\"_id\": \"b4\", \"display_value\": \"品牌B\"}]") + "]";

    /** A table question (a choice column and a number column) and a price table question. */
    static final String TABLE_QUESTIONS = "["
            + "{\"_id\": \"5e0000000000000000000031\", \"question_string\": \"3\", \"type\": \"table\", \"title\": \"陈列\","
            + " \"table_content\": {\"first_title\": \"品牌\","
            + "  \"column_defines\": [{\"_id\": \"c1\", \"column_title\": \"陈列\", \"column_type\": \"single\","
            + "    \"branches\": [{\"_id\": \"b1\", \"display_value\": \"是\"}, {\"_id\": \"b2\", \"display_value\": \"否\"}]},"
            + "   {\"_id\": \"c2\", \"column_title\": \"排面\", \"column_type\": \"number_blank\"}],"
            + "  \"class_defines\": [{\"first_class\": \"饮料\", \"second_classes\": [\"水\", \"茶\"]}],"
            + "  \"rows\": [" + tableRow("r1", "品牌A") + ", " + tableRow("r2", "品牌B") + "]}},"
            + "{\"_id\": \"5e0000000000000000000032\", \"question_string\": \"4\", \"type\": \"price_table\", \"title\": \"价格\","
            + " \"price_content\": {"
            + "  \"column_defines\": " + PRICE_CELLS + ","
            + "  \"rows\": [{\"_id\": \"620000000000000000000001\", \"sku_code\": \"6901234567890\", \"goods_name\": \"矿泉水\","
            + "   \"goods_spec\": \"550ml\", \"goods_brand\": \"品牌A\", \"is_exist\": true, \"cells\": " + PRICE_CELLS + "}]}}]";

    private SeedTasks() {
    }

    /**
     * Each row's cells repeat the table's two column definitions with the same _ids and branches,
     * so every row carries its own choice cell and number cell; the name becomes first_name.
     */
    private static String tableRow(String id, String name) {
        return "{\"_id\": \"" + id + "\", \"first_name\": \"" + name + "\", \"is_exist\": true, \"first_class\": \"饮料\","
                + " \"cells\": [{\"_id\": \"c1\", \"column_title\": \"陈列\", \"column_type\": \"single\","
                + "   \"branches\": [{\"_id\": \"b1\", \"display_value\": \"是\"}, {\"_id\": \"b2\", \"display_value\": \"否\"}]},"
                + "  {\"_id\": \"c2\", \"column_title\": \"排面\", \"column_type\": \"number_blank\"}]}";
    }

    /**
     * The id doubles as the column title, every column is required, and skuTag names the row field
     * the column is filled from, or is empty for none. more is raw JSON spliced before the closing
     * brace, so it must be empty or start with a comma; for example priceCell("p2",
     * "number_blank", "", "") gives a required number column titled p2 with an empty sku_tag.
     */
    private static String priceCell(String id, String type, String skuTag, String more) {
        return "{\"_id\": \"" + id + "\", \"column_title\": \"" + id + "\", \"column_type\": \"" + type + "\","
                + " \"sku_tag\": \"" + skuTag + "\", \"is_required\": true" + more + "}";
    }

    /**
     * The seed's task with that id; extra questions (a JSON array) are added to its paper.
     */
    static UserActivity task(String id, String extraQuestions) {
        JsonObject seed;
        // The path is relative to the working directory; try-with-resources closes the reader.
        try (Reader reader = new FileReader("stubs/server/seed.json")) {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so a missing file fails the calling test
            // without a throws clause.
            throw new AssertionError(e);
        }
        JsonArray tasks = seed.getAsJsonArray("activities");
        // Merging order_tasks into this freshly parsed activities array lets one loop find either
        // kind of task.
        tasks.addAll(seed.getAsJsonArray("order_tasks"));
        for (JsonElement task : tasks) {
            JsonObject json = task.getAsJsonObject();
            if (json.get("_id").getAsString().equals(id)) {
                // Null means the task as seeded; extra questions go after the paper's own, which
                // is why appended ones sit at the end.
                if (extraQuestions != null) {
                    json.getAsJsonObject("paper").getAsJsonArray("questions")
                            .addAll(new JsonParser().parse(extraQuestions).getAsJsonArray());
                }
                // Going back through a string and the app's Gson gives the same field mapping the
                // network layer uses.
                return NetworkManager.getGson().fromJson(json.toString(), UserActivity.class);
            }
        }
        // An unknown id fails the test with the id in the message.
        throw new AssertionError("no task " + id);
    }
}
