[playlist]
NumberOfEntries=2
File1=http://localhost:8000/remote_track.mp3
Title1=Remote Track
Length1=1
File2=http://localhost:8000/stream
Title2=Local Station Live
Length2=-1
Version=2
