Placeholder for motion_model.pb, the maker's trained motion classifier (a frozen TensorFlow
graph), which cannot be had. The TensorFlow stand-in under stubs/ reads this file in its place.
TensorFlowMotionDetectionAPIModel feeds "input_1" (1 x 224 x 224 x 6: RGB of the current frame,
then of the previous one, 0..255) and fetches "dense_2/Sigmoid" with two scores: index 0 no
motion, index 1 motion (the lines of motion_labels.txt).
