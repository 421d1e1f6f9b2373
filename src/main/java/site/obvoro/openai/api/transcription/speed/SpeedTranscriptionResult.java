/*
 * Models the reply to a transcription task query as nested Lombok data classes: Result holds
 * lattices, each lattice's st holds rt segments, each rt holds ws word slots, and each ws holds cw
 * entries. getStringResult walks this tree in list order and joins every w into one string.
 */
package site.obvoro.openai.api.transcription.speed;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 查询语音转文本任务的结果
 *
 */
@Data
public class SpeedTranscriptionResult {
    private String task_id;
    private Integer task_status;
    private String task_type;
    private String force_refresh;
    //结果
    private Result result;

    //识别出来的语音内容
    public String getStringResult() {
        // Any null along the path (result, lattice, json_1best, st, or an rt, ws or cw list) makes
        // this throw NullPointerException, and lattice2 is never read. Every cw in a slot is
        // appended with no separator, so ws [cw "he"] followed by ws [cw "llo"] yields "hello".
        return this.getResult().getLattice().stream()                        //遍历Lattice
                .map(Lattice::getJson_1best)                                  //获取Json_1best
                .map(Json_1best::getSt)                                //获取St
                .map(St::getRt)                                               //获取Rt
                .flatMap(Collection::stream)
                .map(Rt::getWs)                                               //获取Ws
                .flatMap(Collection::stream)
                .map(Ws::getCw)                                               //获取Cw
                .flatMap(Collection::stream)
                .map(Cw::getW)                                                //获取W
                .collect(Collectors.joining());                    //获取识别出来的语音内容
    }

    @Data
    public static class Result {
        private int fileLength;
        private List<Lattice> lattice;
        private List<Lattice> lattice2;
    }

    @Data
    public static class Lattice {
        private String begin;
        private String end;
        private Json_1best json_1best;
        private String lid;
        private String spk;
    }

    @Data
    public static class Json_1best {
        private St st;
    }

    @Data
    public static class St {
        private String bg;
        private String ed;
        private String pa;
        private String pt;
        private String rl;
        private String sc;
        private String si;
        private List<Rt> rt;
    }

    @Data
    public static class Rt {
        private String nb;
        private String nc;
        private List<Ws> ws;
    }

    @Data
    public static class Ws {
        private List<Cw> cw;
        private long wb;
        private long we;
    }

    @Data
    public static class Cw {
        String w;
        String wc;
        String wp;
    }

}
