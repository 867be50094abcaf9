package edu.uw.bhi.bionlp.sectionchunker.maxent;

import edu.uw.bhi.bionlp.sectionchunker.Annotation;
import edu.uw.bhi.bionlp.sectionchunker.ClassLabel;
import edu.uw.bhi.bionlp.sectionchunker.ModelFeatureManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Finds the most probable label sequence for a list of spans, left to right. At each span every
 * kept path is extended by its n most probable labels; then the k best paths are kept, less those
 * whose log probability lies more than beamSize below the best one.
 */
public class BeamSearch {

    private final int beamSize;
    private final int k;
    private final int n;

    public BeamSearch(int beamSize, int k, int n) {
        this.beamSize = beamSize;
        this.k = k;
        this.n = n;
    }

    /**
     * The features of each span come from featureManager, whose document text must be set, with
     * the labels of the path being extended as the previous labels.
     */
    public List<ClassLabel> search(String docName, List<Annotation> spanList, ModelFeatureManager featureManager,
            Model model) {
        List<Path> pathList = new ArrayList<>();
        pathList.add(new Path(new ArrayList<>(), 0.0));
        int total = spanList.size();
        for (int position = 0; position < total; position++) {
            Annotation span = spanList.get(position);
            List<Path> candidatePathList = new ArrayList<>();
            for (Path path : pathList) {
                List<String> featureNameList = featureManager.getFeatureVector(docName, position, span.getStart(),
                        span.getEnd(), position, total, path.labelList).getFeatureNameList();
                List<Map.Entry<String, Double>> probabilityList = new ArrayList<>(
                        model.getProbabilities(featureNameList).entrySet());
                probabilityList.sort(Map.Entry.<String, Double>comparingByValue().reversed());
                for (Map.Entry<String, Double> probabilityEntry : probabilityList.subList(0,
                        Math.min(n, probabilityList.size()))) {
                    List<ClassLabel> labelList = new ArrayList<>(path.labelList);
                    labelList.add(new ClassLabel(probabilityEntry.getKey()));
                    candidatePathList.add(new Path(labelList, path.logProbability + Math.log(probabilityEntry.getValue())));
                }
            }
            candidatePathList.sort(Comparator.comparingDouble((Path path) -> path.logProbability).reversed());
            pathList = new ArrayList<>();
            for (Path candidatePath : candidatePathList) {
                if (pathList.size() < k
                        && candidatePath.logProbability >= candidatePathList.get(0).logProbability - beamSize) {
                    pathList.add(candidatePath);
                }
            }
        }
        return pathList.get(0).labelList;
    }

    private static class Path {
        private final List<ClassLabel> labelList;
        private final double logProbability;

        private Path(List<ClassLabel> labelList, double logProbability) {
            this.labelList = labelList;
            this.logProbability = logProbability;
        }
    }
}
