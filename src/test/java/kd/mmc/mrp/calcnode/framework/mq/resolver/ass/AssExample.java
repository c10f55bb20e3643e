/*
 * Runs an example input of examples/ the way the start command does: seeds its tables and cache,
 * then delivers its events to the node.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;

final class AssExample {

    private AssExample() {
    }

    static List<Delivery> run(String file) throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", file)), StandardCharsets.UTF_8));
        CalcNodeHost.seed(input);
        return CalcNodeHost.deliverAll(input);
    }
}
