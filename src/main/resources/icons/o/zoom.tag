placeholder.png
