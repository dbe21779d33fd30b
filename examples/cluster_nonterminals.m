% The host's part of the clustering step, in the MATLAB language (run here with GNU Octave, whose
% statistics package gives kmeans). Every nonterminal frequent enough for several latent states
% has the inside and outside feature vectors of its nodes projected on the leading singular
% vectors of their cross-covariance and clustered with k-means; the corpus is then written with a
% latent state on every label. From the project's root, after the build:
%   octave --no-gui -q examples/cluster_nonterminals.m CORPUS CLUSTERED                          (lexical features)
%   octave --no-gui -q examples/cluster_nonterminals.m CORPUS CLUSTERED TOKENS LEMMAS ALIGNMENTS  (NAACL features)

args = argv();
javaaddpath(fullfile(pwd, 'target', 'quarovia.jar'));
jars = dir(fullfile(pwd, 'target', 'lib', '*.jar'));
for i = 1:numel(jars)
  javaaddpath(fullfile(pwd, 'target', 'lib', jars(i).name));
end
warning('off', 'Octave:shadowed-function');
pkg load statistics

globalParameters = javaObject('quarovia.GlobalParameters');
globalParameters.corpusParseTrees = args{1};
globalParameters.corpusParseTreesWithClusters = args{2};

corpusData = javaObject('quarovia.CorpusData');
matlabInterface = javaObject('quarovia.MatlabInterface');
matlabInterface.updatecorpusDataWithNonterminals(corpusData);
matlabInterface.populatePunctuationNT();

if numel(args) == 2
  globalParameters.setFeatureGenerator(corpusData);
else
  globalParameters.corpusToken = args{3};
  paradict = javaObject('quarovia.ParaphraseFeaturesDictionary');
  matlabInterface.updateParaphraseDictionary(paradict);
  paradict.extractInfoLemmaVocab(args{4});
  paradict.extractInfoLemmaCorpus(args{4});
  paradict.extractInfoParaphrases(args{5});
  naacldict = javaObject('quarovia.NAACLFeaturesDictionary');
  matlabInterface.getClusterSpectralFeatureGenerator(paradict, naacldict);
  matlabInterface.updateNAACLDictionary(naacldict);
end

% The nonterminals to cluster, each with its frequency
ntCount = corpusData.nonterminalsAlphabet.size();
nonterminals = cell(1, ntCount);
frequencies = zeros(1, ntCount);
toCluster = containers.Map();
for ntId = 0:ntCount-1
  nonterminals{ntId+1} = matlabInterface.getNonterminalAlphabet(corpusData, ntId);
  frequencies(ntId+1) = matlabInterface.getFrequencyNonterminalAlphabet(corpusData, ntId);
  if matlabInterface.isNonterminalValidForClustering(nonterminals{ntId+1}, frequencies(ntId+1))
    toCluster(nonterminals{ntId+1}) = ntId+1;
  end
end

% One row of inside and one of outside features for each of their nodes, in the trees' own order
phi = cell(1, ntCount);
psi = cell(1, ntCount);
fileLineIterator = matlabInterface.getFileLineIterator();
linecount = 0;
while fileLineIterator.hasNext()
  pennTree = fileLineIterator.next();
  linecount = linecount + 1;
  constituentsMap = pennTree.getConstituents();
  matlabInterface.setCurrentLineClusterFG(linecount, pennTree, constituentsMap);
  nodeTrees = matlabInterface.getPostOrderNodeListIterator(pennTree);
  while nodeTrees.hasNext()
    nodeTree = nodeTrees.next();
    if matlabInterface.isNodeTreeNotLeaf(nodeTree)
      matlabInterface.updateLineFeaturesForNodeTree(nodeTree);
    end
  end
  nodeTrees = pennTree.iterator();
  while nodeTrees.hasNext()
    nodeTree = nodeTrees.next();
    nonterminal = nodeTree.getLabel();
    if isKey(toCluster, nonterminal) && matlabInterface.isNodeTreeValid(nodeTree, nonterminal)
      k = toCluster(nonterminal);
      insideTree = matlabInterface.getInsideTreeT1(nodeTree, constituentsMap);
      outsideTree = matlabInterface.getOutsideTree(pennTree, constituentsMap, insideTree);
      phi{k}{end+1} = matlabInterface.getPhiInsideTree(insideTree)';
      psi{k}{end+1} = matlabInterface.getPsiOutsideTree(outsideTree)';
    end
  end
end

% Cluster the projections and hand the cluster numbers back, one queue per nonterminal
for k = 1:ntCount
  if isKey(toCluster, nonterminals{k})
    inside = cell2mat(phi{k}');
    outside = cell2mat(psi{k}');
    m = matlabInterface.getmSVD(frequencies(k));
    [U, S, V] = svd(inside' * outside / size(inside, 1));
    projections = [inside * U(:, 1:m), outside * V(:, 1:m)];
    clusters = kmeans(projections, min(matlabInterface.getClusterCount(frequencies(k)), size(unique(projections, 'rows'), 1)));
  else
    clusters = ones(frequencies(k), 1);
  end
  queue = matlabInterface.getQueue();
  for i = 1:numel(clusters)
    queue.add(clusters(i));
  end
  corpusData.updateNonterminalsClusterInfo(nonterminals{k}, queue);
end
matlabInterface.updatecNonterminalsWithClusters(corpusData);
