Placeholder for fire_model.pb, the maker's trained fire classifier (a frozen TensorFlow graph),
which cannot be had. The TensorFlow stand-in under stubs/ reads this file in its place.
TensorFlowFireDetectionAPIModel feeds "Placeholder" (1 x 224 x 224 x 3, RGB in 0..1) and
fetches "final_result", one score per line of fire_labels.txt.
