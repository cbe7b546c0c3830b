Placeholder for ssd_mobilenet_v1_android_export.pb, the object detector (SSD MobileNet v1 trained
on COCO, a frozen TensorFlow graph) that the app ships, which cannot be had here. The TensorFlow
stand-in under stubs/ reads this file in its place. MLCocoModel feeds it 300 x 300 frames; each
detected class id is the line number (from 0) of its name in coco_labels_list.txt.
